/*
 * Empty marker interface implemented by PromptWindow; it declares no members.
 */
package app.elnetra;

public interface PromptHost {
}
