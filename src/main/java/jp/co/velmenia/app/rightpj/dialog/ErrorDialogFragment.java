/*
 * Builds a single-button alert dialog from string arguments and tells the host activity, with an
 * integer id, when OK is pressed. The arguments must be set before the dialog is shown, and
 * show(manager) uses the fixed TAG.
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
 * エラーダイアログ（OKボタンのみ）
 */
public class ErrorDialogFragment extends DialogFragment {

    public static final String TAG = "ErrorDialogFragment";

    /**
     * OKボタン押下を受け取るアクティビティが実装する
     */
    public interface OnErrorDialogButtonClickListener {
        void onErrorPositiveClick(int id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("KEY_TITLE_STRING"))
                .setMessage(args.getString("KEY_MESSAGE_STRING"))
                .setPositiveButton(args.getString("KEY_POSITIVE_BUTTON_STRING"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the confirmation dialog, this one reads the id from the arguments
                        // at click time, not when it builds the dialog. An activity without the
                        // listener gets no callback.
                        if (getActivity() instanceof OnErrorDialogButtonClickListener) {
                            ((OnErrorDialogButtonClickListener) getActivity()).onErrorPositiveClick(args.getInt("KEY_TYPE_ID"));
                        }
                    }
                })
                .create();
    }

    public void show(FragmentManager manager) {
        show(manager, TAG);
    }
}
