/*
 * Builds an alert that explains a denied permission. The title and body string resource ids pass
 * through newInstance as fragment arguments, so they survive re-creation. The positive button
 * opens this app's page in system settings and the negative button dismisses the dialog. onStart
 * tints both buttons with a green color resource.
 */
package com.mirelio.application.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.mirelio.application.R;

public class RecordPremissionDialog extends DialogFragment {

    public RecordPremissionDialog() {
    }

    /**
     * Both values must be string resource ids, stored under the "title" and "body" keys.
     * onCreateDialog reads them back and passes them to setTitle and setMessage.
     */
    public static RecordPremissionDialog newInstance(int title, int body){
        RecordPremissionDialog recordPremissionDialog = new RecordPremissionDialog();

        Bundle bundle = new Bundle();
        bundle.putInt("title", title);
        bundle.putInt("body", body);
        recordPremissionDialog.setArguments(bundle);

        return recordPremissionDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstenceState){
        int title = getArguments().getInt("title");
        int body = getArguments().getInt("body");
        return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(R.string.dialog_record_permission_denied_positive_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package" URI built from the app's own package name makes
                    // ACTION_APPLICATION_DETAILS_SETTINGS open this app's details screen, where
                    // permissions can be changed.
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            })
            .setNegativeButton(R.string.dialog_record_permission_denied_negative_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            })
            .create();
    }

    @Override
    public void onStart(){
        super.onStart();
        // DialogFragment shows its dialog during super.onStart(), and AlertDialog creates its
        // buttons when shown, so getButton returns them only after that call.
        AlertDialog dialog = (AlertDialog) getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.android_green_dialog_button));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity(), R.color.android_green_dialog_button));
    }

}
