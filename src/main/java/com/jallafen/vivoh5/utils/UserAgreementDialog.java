/*
 * A modal dialog shows two agreement texts in one TextView, and two tab views switch the text and
 * swap their highlight colours. The constructor inflates and wires the layout, but the layout is
 * only attached in onCreate. Builder collects yes and no DialogInterface listeners and a
 * cancelable flag, and create() builds the dialog and attaches them. Each wrapped listener passes
 * the built dialog with BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.jallafen.vivoh5.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jallafen.vivoh5.R;

public class UserAgreementDialog extends AlertDialog {

    private TextView btnNo;
    private TextView btnYes;
    private TextView tvUser;
    private TextView tvPrivacy;
    private TextView tvUserAgreementTex;

    private View view;

    protected UserAgreementDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The layout is inflated without a parent so that onCreate can set it as the content view,
        // and its views are looked up here before the dialog is shown.
        view = LayoutInflater.from(context).inflate(R.layout.user_areement_dialog_layout, null);

        tvUser = view.findViewById(R.id.tv_user_agreement);
        // tvUserAgreementTex and tvPrivacy are assigned further down this constructor. The
        // listener reads them only when clicked, which happens after construction has finished.
        tvUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped tab loads its text and takes the user_black background, while the
                // other tab turns user_black_transparent.
                tvUserAgreementTex.setText(R.string.user_agreement_txt);
                tvUser.setBackgroundResource(R.color.user_black);
                tvPrivacy.setBackgroundResource(R.color.user_black_transparent);
            }
        });

        tvPrivacy = view.findViewById(R.id.tv_privacy_agreement);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvUserAgreementTex.setText(R.string.privacy_agreement_txt);
                tvUser.setBackgroundResource(R.color.user_black_transparent);
                tvPrivacy.setBackgroundResource(R.color.user_black);
            }
        });

        btnNo = view.findViewById(R.id.btn_no);
        btnYes = view.findViewById(R.id.btn_yes);

        tvUserAgreementTex = view.findViewById(R.id.tv_user_agreement_tex);
    }

    /**
     * Called only from Builder.create; if the builder setter was never called, a null listener is
     * passed straight to setOnClickListener.
     */
    private void setBtnNoListener(View.OnClickListener btnNoListener) {
        this.btnNo.setOnClickListener(btnNoListener);
    }

    private void setBtnYesListener(View.OnClickListener btnYesListener) {
        this.btnYes.setOnClickListener(btnYesListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);
        // Taps outside the dialog never close it, whatever cancelable flag the Builder applied.
        setCanceledOnTouchOutside(false);
    }

    public static class Builder {
        private View.OnClickListener btnNoListener;
        private View.OnClickListener btnYesListener;
        private Context context;
        /**
         * The dialog is kept so the wrapped listeners can hand it to their DialogInterface
         * callbacks. It is null until create() runs, and each create() replaces it, so a click
         * reports the most recently created dialog.
         */
        private UserAgreementDialog dialog;
        /**
         * Defaults to false, so a dialog built without calling setCancelable cannot be cancelled
         * with back.
         */
        private boolean cancelable;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The given listener is not called here. It is wrapped and runs when the button is
         * clicked, receiving BUTTON_NEGATIVE.
         */
        public Builder setBtnNoListener(final DialogInterface.OnClickListener onClickListener) {
            this.btnNoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            };
            return this;
        }

        public Builder setBtnYesListener(final DialogInterface.OnClickListener onClickListener) {
            this.btnYesListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            };
            return this;
        }

        public Builder setCancelable(boolean flag) {
            this.cancelable = flag;
            return this;
        }

        public UserAgreementDialog create() {
            dialog = new UserAgreementDialog(this.context, R.style.UserAgreementDialog);
            dialog.setBtnNoListener(btnNoListener);
            dialog.setBtnYesListener(btnYesListener);
            dialog.setCancelable(this.cancelable);
            return dialog;
        }
    }


}
