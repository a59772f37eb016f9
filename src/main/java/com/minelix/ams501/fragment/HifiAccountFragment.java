/*
 * Shows the current hifi account state and offers renew, unbind, off-car password reset and
 * renew-history actions. onViewCreated installs a settings title bar as a child fragment and wires
 * the buttons. The first onResume then calls refreshAccountInfo, which picks its text by the
 * integer state in appContext.mHifiAccountState. In state 2 it shows that no account is bound and
 * appends the activation status from ApiClient; in states other than 2 and 4 it loads the account
 * details with HifiApi.checkSetInfo. Unbinding clears the stored account in HifiInfoManager, sets
 * state 2 and broadcasts the change; a successful renewal refreshes at once and again after 1000
 * ms through the shared Handler.
 */
package com.minelix.ams501.fragment;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.AccountInfo;
import com.minelix.ams501.util.HifiInfoManager;
import com.minelix.ams501.util.HifiRenewAgent;
import com.minelix.ams501.util.RenewPolicy;
import com.minelix.library.ourams.data.ActivateStatus;
import com.minelix.library.ourams.data.Result;

import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.util.HashMap;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;

public class HifiAccountFragment extends BaseSupportFragment {
	private final static String TAG = "HifiAccountFragment";

	public boolean firstResume;
	/**
	 * Holds only the delayed refresh posted after a renewal; onDestroyView drops its pending
	 * callbacks.
	 */
	public Handler handler = new Handler();

	public TextView contentText;
	public Button refreshButton, renewButton;
	public View resetPasswordButton;
	public View renewRecordButton;

	@Override
	public String getFragmentName() {
		return TAG;
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_hifi_account;
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		firstResume = true;
		{ // 设置标题栏
			// commitAllowingStateLoss lets the transaction go through even if the fragment's state
			// was already saved, where commit would throw.
			SettingsTitleBarFragment titleBarFragment = new SettingsTitleBarFragment();
			titleBarFragment.setTitleText(appContext.getString(R.string.hifi_account_information));
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.title_bar, titleBarFragment);
			ft.commitAllowingStateLoss();
		}
		setupViews(view);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removing every pending callback stops the one-second follow-up refresh from running
		// after the view is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// onViewCreated sets firstResume, so the account info loads on the first resume after each
		// view creation, not on every resume; later updates come from the refresh button, renewal
		// or unbind.
		if(firstResume) {
			firstResume = false;

			refreshAccountInfo();
		}
	}

	public void setupViews(View view) {
		contentText = (TextView) view.findViewById(R.id.txt_content);

		renewButton = (Button) view.findViewById(R.id.btn_renew);
		renewButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// A new agent is built per click; it shows its dialogs through this fragment's
				// manager and reports the outcome through the listener.
				HifiRenewAgent renewAgent = new HifiRenewAgent();
				renewAgent.setFragmentManager(getFragmentManager());
				renewAgent.setListener(new HifiRenewAgent.RenewListener() {
					@Override
					public void onSuccess() {
						// Refreshes immediately and once more after 1000 ms; the delayed run still
						// passes through refreshAccountInfo's own view check.
						refreshAccountInfo();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								refreshAccountInfo();
							}
						}, 1000);
					}

					@Override
					public void onFailure(int errorCode, String message) {

					}
				});
				// The renewal's dialogs show while this fragment is not paused; while it is
				// paused, with a live view, they are tried again a second later.
				renewAgent.setRenewGuard(new RenewPolicy() {
					@Override
					public boolean shouldShowFailedDialog() {
						return !paused;
					}
					@Override
					public boolean shouldRetry() {
						return paused && !isViewDestroyed();
					}
				});
				renewAgent.showRenewOptions();
			}
		});

        refreshButton = (Button) view.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                refreshAccountInfo();
            }
        });

		appContext.mHifiInfoManager.getDeviceName();

		View unbindButton = view.findViewById(R.id.btn_unbind);
		// The unbind button is shown only when the account state reports finished, but its
		// listener is attached either way.
		if(appContext.mHifiAccountState.isFinished()) {
			unbindButton.setVisibility(View.VISIBLE);
		}
		unbindButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				HifiInfoManager hifiInfoManager = appContext.mHifiInfoManager;

				// With no stored device name, nothing is cleared and no broadcast is sent.
				if(hifiInfoManager.getDeviceName()==null) {
					return;
				}

				// Resets every stored account field and the app context's account number to 0,
				// then sets state 2, the state refreshAccountInfo treats as unbound, and disables
				// the button so a second click cannot repeat it.
				hifiInfoManager.setPassword(null);
				hifiInfoManager.setActivated(false);
				hifiInfoManager.setAccountNo(0L);
				hifiInfoManager.setDeviceName(null);
				hifiInfoManager.setLocalOffcardPassword(null);

				appContext.mHifiAccountNo=0L;
				appContext.mHifiAccountState.setState(2);
				v.setEnabled(false);

				{ // 控件可见性
					contentText.setText(appContext.getString(R.string.no_binding_account));
					refreshButton.setVisibility(View.VISIBLE);
					renewButton.setVisibility(View.GONE);
					resetPasswordButton.setVisibility(View.GONE);
					renewRecordButton.setVisibility(View.GONE);
				}

				// Local broadcast, so only receivers registered in this app learn that the account
				// state changed.
				appContext.mLocalBroadcastManager.sendBroadcast(new Intent("com.minelix.ams501.hifi.AccountStateChange"));
			}
		});

		resetPasswordButton=view.findViewById(R.id.btn_reset_hifi_offcar_password);
		resetPasswordButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				final HifiOffcarPasswordDialog dialog = new HifiOffcarPasswordDialog();
				dialog.setListener(new HifiOffcarPasswordDialog.PasswordResultListener() {
					@Override
					public void onCancel() {

					}

					@Override
					public void onConfirm(final String password) {
						HashMap<String,Object> params=new HashMap<String,Object>(1);
						// The entered password is sent under the key code.
						params.put("code", password);

						// The password is passed to the callback and read back as first in
						// onSuccess, so the value stored locally is the one that was sent.
						ApiClient.setOffcarPassword(params, new TripleHolder<Result>(password){
							@Override
							public void onError(int code, String info) {
								appContext.toast(appContext.getString(R.string.reset_password)
										+appContext.getString(R.string.failed), code, info);

								AppLog.info(TAG, "cannot set hifi HifiOffcarPassword");
							}

							@Override
							public void onSuccess(Result data) {
								String mPassword = (String) first;
								AppLog.info(TAG, "cannot set hifi HifiOffcarPassword=" + data.getResult());
								// Only a result of exactly ok counts as success; the set flag is
								// raised once and the local copy is then stored, while a reply
								// such as fail leaves both untouched and shows the failure toast.
								if(StringUtils.isEqual(data.getResult(), "ok")) {
									if(!appContext.mHifiInfoManager.isOffcarPasswordSet()) {
										appContext.mHifiInfoManager.setOffcarPasswordSet(true);
									}
									appContext.mHifiInfoManager.setLocalOffcardPassword(mPassword);
									appContext.toast(appContext.getString(R.string.reset_password)+appContext.getString(R.string.success));
								} else {
									appContext.toast(appContext.getString(R.string.reset_password)+appContext.getString(R.string.failed));
								}
							}
						});
					}
				});
				dialog.setCancelVisible(true);
				dialog.setTips(appContext.getString(R.string.input_hifi_offcar_password) + "：");
				dialog.showDialog(getFragmentManager());
			}
		});

		renewRecordButton = view.findViewById(R.id.btn_renew_record);
		renewRecordButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				HifiRenewRecordListFragment fragment = new HifiRenewRecordListFragment();
				// Opens the renewal history by pushing a new list fragment onto the main
				// controller's stack.
				getMainController().pushFragment(fragment);
			}
		});
	}

	public void refreshAccountInfo() {
		// The method also runs from delayed and asynchronous paths, so it returns at once when the
		// view no longer exists.
		if (isViewDestroyed()) {
			return;
		}

		if (appContext.mHifiAccountState.getState() == 2) {
			// The text is reset to the unbound message first and appendStatus then adds one line;
			// e.g. a reply with result ok and status 1 gives the unbound message, a newline and
			// the activated string.
			contentText.setText(appContext.getString(R.string.no_binding_account));
            ApiClient.getActivateStatus(null, new TripleHolder<ActivateStatus>() {
                @Override
                public void onError(int code, String info) {
                    appendStatus(appContext.getString(R.string.failed_to_get_activation_infomation));
                }

                @Override
                public void onSuccess(ActivateStatus data) {
                    if(isViewDestroyed()) {
                        return;
                    }

                    if(StringUtils.isEqual(data.getResult(), "ok")) {
                        if (data.getStatus() > 0) {
                            appendStatus(appContext.getString(R.string.activated));
                        } else {
                            appendStatus(appContext.getString(R.string.inactivate));
                        }
                    } else {
                        appendStatus(appContext.getString(R.string.no_activation_infomation));
                    }
                }

                // Reads the label's current text and appends to it, so each call adds a line
                // instead of replacing; it checks the view itself because onError calls it without
                // a check.
                void appendStatus(String s) {
                    if(isViewDestroyed()) {
                        return;
                    }
                    StringBuilder b=new StringBuilder();
                    b.append(contentText.getText().toString())
                            .append('\n')
                            .append(s);
                    contentText.setText(b.toString());
                }
            });
        } else if (appContext.mHifiAccountState.getState() == 4) {
			contentText.setText(appContext.getString(R.string.account_is_not_imported));
		} else if (appContext.mHifiAccountState.getState() == 4) {
			contentText.setText(appContext.getString(R.string.not_found_accountNo));
		} else {
			// This branch covers every state except 2 and 4; the password reset row appears only
			// outside off-car mode, while the renew record row always appears here.
			if (!appContext.mInOffCarMode) {
				resetPasswordButton.setVisibility(View.VISIBLE);
			}

			renewRecordButton.setVisibility(View.VISIBLE);

			HashMap<String,Object> params=new HashMap<>(1);
			// The account number from the app context is sent boxed as a Long under accountNo.
			params.put("accountNo", Long.valueOf(appContext.mHifiAccountNo));

			HifiApi.checkSetInfo(params, new ResultCallback<AccountInfo>() {
				@Override
				public void onError(int code, String info) {
					if (isViewDestroyed()) {
						return;
					}

					// Replaces the whole text with the failure message and swaps the buttons so
					// refresh shows and renew hides; onSuccess does the reverse.
					StringBuilder builder = new StringBuilder();

					builder.append(appContext.getString(R.string.failed_to_get_infomation)).append('\n');

					contentText.setText(builder.toString());
					refreshButton.setVisibility(View.VISIBLE);
					renewButton.setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(AccountInfo data) {
					if (isViewDestroyed()) {
						return;
					}

					StringBuilder builder = new StringBuilder();

                    String deviceName = appContext.mHifiInfoManager.getDeviceName();
					// The account line is added only when a device name is stored; the full-width
					// spaces pad that label.
					if(deviceName!=null) {
						builder.append(appContext.getString(R.string.account)).append("\u3000\u3000:\t").append(deviceName).append('\n');
					}
					builder.append(appContext.getString(R.string.start_date)).append(":\t").append(data.getStartDate()).append('\n');
					builder.append(appContext.getString(R.string.end_date)).append(":\t").append(data.getEndDate()).append('\n');
					// Only an inService value equal to Y shows not overdue; any other value shows
					// overdue.
					builder.append(appContext.getString(R.string.is_it_overdue)).append(":\t").append(
							StringUtils.isEqual(data.getInService(), "Y")?
                                    appContext.getString(R.string.not_overdue):
                                    appContext.getString(R.string.overdue))
							.append('\n');
					// The remaining download count is the last line and, unlike the others, has no
					// trailing newline.
					builder.append(appContext.getString(R.string.download_left)).append(":\t").append(data.getLeftCount());

					contentText.setText(builder.toString());
					refreshButton.setVisibility(View.GONE);
					renewButton.setVisibility(View.VISIBLE);
				}

			});
		}
	}
}
