// Stand-in for the styled-dialogs library (com.avast.android.dialogs), which is not served.
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A dialog with a title, a spinning progress bar and a message, shown while work runs.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new ProgressDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setPadding(padding, 0, 0, 0);
        message.setText(requireArguments().getCharSequence(ARG_MESSAGE));
        layout.addView(message);
        return new AlertDialog.Builder(context)
                .setTitle(requireArguments().getCharSequence(ARG_TITLE))
                .setView(layout)
                .create();
    }

    public static class ProgressDialogBuilder {
        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private final Bundle mArgs = new Bundle();

        ProgressDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public ProgressDialogBuilder setTitle(int titleRes) {
            return setTitle(mContext.getString(titleRes));
        }

        public ProgressDialogBuilder setTitle(CharSequence title) {
            mArgs.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public ProgressDialogBuilder setMessage(int messageRes) {
            return setMessage(mContext.getString(messageRes));
        }

        public ProgressDialogBuilder setMessage(CharSequence message) {
            mArgs.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public DialogFragment show() {
            ProgressDialogFragment fragment = new ProgressDialogFragment();
            fragment.setArguments(mArgs);
            fragment.show(mFragmentManager, "progress_dialog");
            return fragment;
        }
    }
}
