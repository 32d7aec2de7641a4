/*
 * Asks for storage and microphone runtime permissions and opens the main screen once all of them
 * are granted. Each start checks what is missing and requests it. If any result is denied, a
 * notice appears whose confirm or cancel repeats the request for only the denied permissions. A
 * write-settings step goes through the system settings screen with its own request code.
 * needsWriteSettings returns false, so needsPermissionRequest depends on the runtime permissions
 * alone.
 */
package com.cyvivik.zbox.main.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.notice.NoticeDialogHelper;
import app.util.SystemUtils;

import com.cyvivik.zbox.base.BaseActivity;
import com.cyvivik.zbox2.R;

import java.util.ArrayList;
import java.util.Arrays;

public class PermissionReqActivity extends BaseActivity {

    /**
     * Request code for the system write-settings screen, matched in onActivityResult. Runtime
     * permissions use 2 instead.
     */
    private int writeSettingsRequestCode = 102;
    Dialog permissionDialog = null;

    public static ArrayList<String> getMissingPermissions(Context context) {

        String[] permissionsList = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
        };

        ArrayList<String> missingPermissions = new ArrayList<>();

        for (String per : permissionsList) {
            // Each of the three permissions is checked separately, so the result lists only those
            // not yet granted and is empty when all are.
            if (ContextCompat.checkSelfPermission(context, per) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(per);
            }
        }

        return missingPermissions;
    }

    private void showPermissionDialog(ArrayList<String> permissions, final boolean writeSettingsNeeded) {

        String lang = SystemUtils.getLanguage2();
        String text = "";
        // "en" and "zh-tra" get their own text, and any other language code falls back to the
        // default text.
        switch (lang) {
            case "en":
                text = "Please allow the permissions.";
                break;
            case "zh-tra":
                text = "請在應用列表,打開相應權限";
                break;
            default:
                text = "请同意权限申请";
                break;
        }

        this.permissionDialog = NoticeDialogHelper.showCountdownNotice(this, text, "OK", -1, null,
            new NoticeDialogHelper.CountdownListener() {
                @Override
                public void onConfirm() {
                    // Confirm and cancel do the same thing. They re-request the given permissions,
                    // or, if none are given, open the write-settings screen when asked to. A
                    // timeout does nothing.
                    if (permissions != null && permissions.size() > 0) {
                        requestPermissions(PermissionReqActivity.this, permissions);
                    } else if (writeSettingsNeeded) {
                        requestWriteSettings();
                    }
                }

                @Override
                public void onCancel() {
                    if (permissions != null && permissions.size() > 0) {
                        requestPermissions(PermissionReqActivity.this, permissions);
                    } else if (writeSettingsNeeded) {
                        requestWriteSettings();
                    }
                }

                @Override
                public void onTimeout() {

                }
            });

        permissionDialog.show();
    }


    public static boolean needsPermissionRequest(Context context) {
        return getMissingPermissions(context).size() > 0 || needsWriteSettings(context);
    }

    public static boolean needsWriteSettings(Context context) {
        // Returns false unconditionally, so callers in this class treat write settings as already
        // granted.
        return false;
    }

    public static void launch(Context context) {
        Log.i("zj", " PermissionReqActivity skipTo ");
        Intent intent = new Intent();
        intent.setClass(context, PermissionReqActivity.class);
        // Starting an activity from a context that is not an activity requires the new-task flag.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(intent);
    }

    private void requestWriteSettings() {
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        // The package URI makes the settings screen open for this app specifically.
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        this.startActivityForResult(intent, this.writeSettingsRequestCode);
    }

    public void requestPermissions(Activity activity, ArrayList<String> permissions) {

        // An empty list returns without calling the system, so no result callback arrives.
        if (permissions.size() == 0) {
            return;
        }
        String[] requestPermissions = new String[permissions.size()];

        permissions.toArray(requestPermissions);

        // Must match case 2 in onRequestPermissionsResult, which processes the grant results.
        final int requestCode = 2;

        ActivityCompat.requestPermissions(activity, requestPermissions, requestCode);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("zj", "onActivityResult: req:" + requestCode);
        if (requestCode == this.writeSettingsRequestCode) {
            // Write settings are checked again when the settings screen returns. If they are still
            // missing, the notice is shown; otherwise the main screen opens.
            if (needsWriteSettings(this)) {
                Log.i("zj", "onActivityResult write settings not-granted!");
                this.showPermissionDialog(null, true);
            } else {
                Log.i("zj", "onActivityResult, write-settings granted to mainPage!");
                MainActivity.openMain(this);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated here and passed in as a view. BaseActivity's scaling applies only
        // to setContentView(int), so this screen is not scaled.
        View vRoot = LayoutInflater.from(this).inflate(R.layout.activity_req_permission, null);
        setContentView(vRoot);

        TextView detail = findViewById(R.id.tv_desc);
        String lang = SystemUtils.getLanguage2();
        String text = "";
        switch (lang) {
            case "en":
                text = "Please allow the permissions.";
                break;
            case "zh-tra":
                text = "權限申請";
                break;
            default:
                text = "权限申请";
                break;
        }

        detail.setText(text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("zj", "onRequestPermissionsResult: rc:" + requestCode +
                ", pers: " + Arrays.toString(permissions) +
                ", grants: " + Arrays.toString(grantResults)
        );
        switch (requestCode) {
            case 2:
                int i = 0;
                ArrayList<String>  permissionsDeny = new ArrayList<>();
                // grantResults is matched to permissions by index, so the denied list collects
                // exactly the names whose result is not granted.
                for (i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsDeny.add(permissions[i]);
                    }
                }

                boolean needsWriteSettings = needsWriteSettings(this);

                // Denials come first, and the notice asks for them again. Write settings come
                // next, and the main screen opens only when both are satisfied.
                if (permissionsDeny.size() > 0) {
                    this.showPermissionDialog(permissionsDeny, false);
                } else if (needsWriteSettings) {
                    this.requestWriteSettings();
                } else {
                    MainActivity.openMain(PermissionReqActivity.this);
                }
                return;
            default:
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ArrayList<String> permissions = getMissingPermissions(this);
        boolean needWriteSettings = needsWriteSettings(this);

        // With nothing missing, the activity finishes directly without opening the main screen.
        // Runtime permissions are requested before write settings.
        if (permissions.size() == 0 && !needWriteSettings) {
            this.finish();
        } else if (permissions.size() > 0) {
            this.requestPermissions(this, permissions);
        } else {
            this.requestWriteSettings();
        }
    }
}
