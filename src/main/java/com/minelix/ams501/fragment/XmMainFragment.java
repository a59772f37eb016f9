/*
 * Shows four menu buttons and, on the first visible resume, asks CommonRequest for the category
 * list to find the ids that the music and comic buttons need. onResume starts loadCategories once
 * through firstLoad, and loadingCategories keeps requests from overlapping. A failed request is
 * retried twice after a 350–469 ms delay, then an error dialog opens whose OK button resets
 * retryCount and starts over. applyCategories stores the matched ids and enables the two buttons,
 * whose click handlers ignore taps while an id is still -1. A response that arrives after the view
 * is destroyed sets firstLoad back to true, so the next visible resume loads again.
 */
package com.minelix.ams501.fragment;

import android.os.Handler;
import android.view.View;

import com.minelix.ams501.R;
import com.minelix.ams501.util.GlobalConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.category.Category;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;

import com.minelix.library.util.DialogDismissListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.minelix.library.util.TouchFeedbackListener;
import com.minelix.library.util.ActivityHelper;
import com.minelix.ams501.util.AppLog;

public class XmMainFragment extends BaseSupportFragment {

    /**
     * Cleared on the first visible resume and set back to true when a category response arrives
     * after the view is gone, so the request is made again later.
     */
    public boolean firstLoad = true;
    /**
     * True while a getCategories request is outstanding; loadCategories returns at once while it
     * is set, so repeated resumes or retries never overlap.
     */
    public boolean loadingCategories = false;

    /**
     * -1 means not found yet; applyCategories writes the id of each category whose name contains
     * 音乐, so the last match wins.
     */
    public long musicCategoryId = -1;
    /**
     * Same as musicCategoryId, for names containing 相声.
     */
    public long comicCategoryId = -1;

    /**
     * Non-null only between showErrorDialog and the dialog's dismissal, which lets showErrorDialog
     * skip creating a second dialog.
     */
    public InfoDialogFragment infoDialog;

    /**
     * Kept as fields because applyCategories enables these buttons when the ids arrive, which is
     * after the view is built.
     */
    public View musicButton;
    public View comicButton;

    @Override
    public String getFragmentName() {
        return "XmMainFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_xm_main;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);

        new ActivityHelper(getActivity());

        setupButtons(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a visible fragment loads data and updates the shared title bar and bottom bar.
        if (!isFragmentVisible()) {
            return;
        }

        if (firstLoad) {
            // Cleared before the request starts, so later resumes do not start another load.
            firstLoad = false;
            loadCategories();
        }

        if (getTitleBarFragment() != null) {
            getTitleBarFragment().setTitleAndIcon(this.getResources().getString(R.string.ximalaya),0);
            getTitleBarFragment().onIndexSelected(3);
            getTitleBarFragment().setParentVisible(true);
        }
        if (getBottomBarFragment() != null) {
           getBottomBarFragment().setBottomBarVisible(true);
        }
    }


    /**
     * Wires the four menu buttons. Music and comic each open an XmMusicFragment for their category
     * id, radio opens XmRadioMainFragment, and the last button opens the favorite track list. It
     * sets musicButton and comicButton, which applyCategories needs.
     */
    public void setupButtons(View view) {
        musicButton = view.findViewById(R.id.btn_music);
        musicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that comes before the id has loaded does nothing.
                if (musicCategoryId != -1) {
                    XmMusicFragment f = new XmMusicFragment();
                    f.setCategoryId(musicCategoryId);
                    f.setShowTitle(true);
                    // The title joins three strings: the platform label, a middle dot and the
                    // section label.
                    f.setTitle(getActivity().getString(R.string.ximalaya) + getActivity().getString(R.string.middle_dot) + getActivity().getString(R.string.music));
                    getMainController().pushFragment(f);
                }
            }
        });

        musicButton.setOnTouchListener(new TouchFeedbackListener());
        // Disabled until the category id has been loaded
        TouchFeedbackListener.setEnabled(musicButton, musicCategoryId != -1);

        View radioButton = view.findViewById(R.id.btn_radio);
        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XmRadioMainFragment f = new XmRadioMainFragment();
                f.setPendingRefresh(true);
                f.setCategoryName(getActivity().getString(R.string.ximalaya)+ getActivity().getString(R.string.middle_dot)+getActivity().getString(R.string.radio));
                getMainController().pushFragment(f);
            }
        });
        radioButton.setOnTouchListener(new TouchFeedbackListener());
        // When hideRadio is set, the radio button and its divider are set to GONE, so they take no
        // space in the layout.
        if (GlobalConfig.hideRadio) {
            radioButton.setVisibility(View.GONE);
            view.findViewById(R.id.btn_radio_divider).setVisibility(View.GONE);
        }
        comicButton = view.findViewById(R.id.btn_comic);
        comicButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (comicCategoryId != -1) {
                    XmMusicFragment f = new XmMusicFragment();
                    f.setShowTitle(true);
                    f.setTitle(getActivity().getString(R.string.ximalaya) + getActivity().getString(R.string.middle_dot) + getActivity().getString(R.string.comic));
                    f.setCategoryId(comicCategoryId);
                    getMainController().pushFragment(f);
                }
            }
        });
        comicButton.setOnTouchListener(new TouchFeedbackListener());
        TouchFeedbackListener.setEnabled(comicButton, comicCategoryId != -1);

        View otherButton = view.findViewById(R.id.btn_other);
        otherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavoriteTrackListFragment f = new FavoriteTrackListFragment();
                getMainController().pushFragment(f);
            }
        });
        otherButton.setOnTouchListener(new TouchFeedbackListener());

    }

    /**
     * Counts failed category requests; success does not reset it, only OK in the error dialog
     * does.
     */
    public int retryCount = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment; used only to post the
     * delayed retries.
     */
    public Handler handler = new Handler();
    public void loadCategories()  {
        if (loadingCategories) {
            return;
        }
        AppLog.log("XmMainFragment", "start load Categories");
        loadingCategories = true;
        // Sent empty, so the request asks for the full category list.
        Map<String, String> params = new HashMap<String, String>();
        CommonRequest.getCategories(params, new IDataCallBack<CategoryList>() {
            @Override
            public void onSuccess(CategoryList object) {
                AppLog.log("XmMainFragment", "getCategories ok,object=" + object);
                loadingCategories = false;
                // A late response must not touch the views; re-arming firstLoad makes the next
                // visible resume request again.
                if(isViewDestroyed()) {
                    firstLoad = true;
                    return;
                }
                // A null list leaves both ids at -1 without a toast, unlike a list that has no
                // match.
                if (object != null && object.getCategories() != null) {
                    AppLog.log("XmMainFragment", "getCategories ok,object.getCategories()=" + object.getCategories());
                    applyCategories(object.getCategories());
                }
                loadingCategories = false;
            }

            @Override
            public void onError(int code, String message) {
                AppLog.log("XmMainFragment", "getCategories error,code=" + code + ",message=" + message);
                loadingCategories = false;
                if(isViewDestroyed()) {
                    firstLoad = true;
                    return;
                }
                loadingCategories = false;

                // The first and second errors retry, and the third error (retryCount 3) opens the
                // dialog, so three requests are made before the user is asked.
                retryCount++;
                if (retryCount < 3) {
                    // Retry after a short random delay
                    int delay = (int) (Math.random() * 120 + 350);
                    // The random part lies in [0, 120) and the cast truncates, so the delay is 350
                    // to 469 ms.
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // A retry that fires after the view is gone is skipped.
                                    if(isViewDestroyed()) return;
                                    loadCategories();
                                }
                            }
                            , delay);
                } else {
                    // showErrorDialog creates infoDialog only when none is open, so afterwards
                    // infoDialog is the dialog being shown, new or existing.
                    showErrorDialog();
                    infoDialog.setShowOk(true);
                    infoDialog.setContent(XmMainFragment.this.getContext().getString(R.string.list_error_view));
                }
            }
        });
    }

    /**
     * Matches categories by a substring of their name, not by id, and enables each button as soon
     * as its id is set. If either is missing it shows one toast. With no categories at all, both
     * are missing.
     */
    public void applyCategories(List<Category> categories) {
        boolean foundComicCategory = false;
        boolean foundMusicCategory = false;
        for (Category category : categories) {
            if (category.getCategoryName().contains("音乐")) {
                musicCategoryId = category.getId();
                TouchFeedbackListener.setEnabled(musicButton, true);
                foundMusicCategory = true;
            } else if (category.getCategoryName().contains("相声")) {
                comicCategoryId = category.getId();
                TouchFeedbackListener.setEnabled(comicButton, true);
                foundComicCategory = true;
            }
        }
        // The toast lists what is missing. If neither is found, the text is 未能获取相声、音乐分类ID; if only
        // music is missing, it is 未能获取音乐分类ID. The separator is added only when both are missing.
        if (!foundComicCategory || !foundMusicCategory) {
            String errorMessage = "未能获取";
            if (!foundComicCategory) {
                errorMessage = errorMessage + "相声";
            }

            if (!foundComicCategory && !foundMusicCategory) {
                errorMessage = errorMessage + "、";
            }

            if (!foundMusicCategory) {
                errorMessage += "音乐";
            }

            errorMessage = errorMessage + "分类ID";
            showToast(errorMessage);
        }
    }

    /**
     * Does nothing while a dialog is open. Cancel runs no action here; OK resets retryCount, so
     * the user gets three fresh attempts.
     */
    public void showErrorDialog() {
        if (infoDialog == null) {
            infoDialog = new InfoDialogFragment();
            infoDialog.setShowCancel(true);
            infoDialog.setButtonListener(new InfoDialogFragment.ButtonListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onOk() {
                    retryCount = 0;
                    loadCategories();
                }
            });
            infoDialog.setDismissListener(new DialogDismissListener() {
                @Override
                public void onDismiss() {
                    // Clearing the field lets the next failure open a new dialog.
                    infoDialog = null;
                }
            });
            infoDialog.showDialog(getFragmentManager());
        }
    }
}
