package lib.app.core.startup;

public class AppInit {
    public static void init() {
    }
}
