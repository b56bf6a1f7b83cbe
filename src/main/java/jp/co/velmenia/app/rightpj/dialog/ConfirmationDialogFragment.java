/*
 * Builds a two-button alert dialog from string arguments and reports the pressed button, with an
 * integer id, to its host activity. The caller must set arguments holding the title, the message,
 * both button labels and the id before showing it, because onCreateDialog reads them with no null
 * check. show(manager) adds the dialog under the fixed TAG.
 */
package jp.co.velmenia.app.rightpj.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 確認ダイアログ（肯定・否定ボタン）
 */
public class ConfirmationDialogFragment extends DialogFragment {

    public static final String TAG = "ConfirmationDialogFragment";

    /**
     * ボタン押下を受け取るアクティビティが実装する
     */
    public interface OnConfirmDialogButtonClickListener {
        void onConfirmPositiveClick(int id);

        void onConfirmNegativeClick(int id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // The id is read once here and handed back unchanged in either callback, so one activity
        // can tell apart several confirmations. A missing key gives 0.
        final int id = args.getInt("KEY_TYPE_ID");
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("KEY_TITLE_STRING"))
                .setMessage(args.getString("KEY_MESSAGE_STRING"))
                .setPositiveButton(args.getString("KEY_POSITIVE_BUTTON_STRING"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A host that does not implement the listener gets no callback, but the
                        // dialog still closes, as AlertDialog buttons do by default.
                        if (getActivity() instanceof OnConfirmDialogButtonClickListener) {
                            ((OnConfirmDialogButtonClickListener) getActivity()).onConfirmPositiveClick(id);
                        }
                    }
                })
                .setNegativeButton(args.getString("KEY_NEGATIVE_BUTTON_STRING"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same check applies to the negative button, so both outcomes reach
                        // only a listening activity.
                        if (getActivity() instanceof OnConfirmDialogButtonClickListener) {
                            ((OnConfirmDialogButtonClickListener) getActivity()).onConfirmNegativeClick(id);
                        }
                    }
                })
                .create();
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }
}
