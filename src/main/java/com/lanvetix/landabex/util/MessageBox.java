/*
 * Builds and shows modal AlertDialogs on a given Activity, each with button labels taken from
 * string resources and with cancelling turned off. Every dialog method follows one path: it
 * configures a builder, wires each button to close the dialog and usually forward to an
 * IButtonEventListener, then creates and shows the dialog only when
 * ServiceUtil.isApplicationSentToBackground returns false, recording it in currentDialog. The
 * three version-control dialogs also share a static flag, so only one of them is pending at a
 * time. The alertWhen methods decide which of those dialogs to raise and send the Update button to
 * AppHelper.gotoPlayStore. Exceptions thrown while building or showing a dialog are caught inside
 * each dialog method, so they never reach its caller.
 */
package com.lanvetix.landabex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.lanvetix.landabex.ApplicationController;
import com.lanvetix.landabex.R;
import com.lanvetix.landabex.event.ButtonEventListener;
import com.lanvetix.landabex.event.IButtonEventListener;
import com.lanvetix.landabex.model.versioncontrol.FeatureUpdateVersionControl;
import com.lanvetix.landabex.model.versioncontrol.VersionControl;
import com.lanvetix.landabex.service.VersionControlService;

public class MessageBox {
    private static final String TAG = "MessageBox";
    /**
     * Shared by every instance because it is static. It is set once a version-control dialog is
     * shown, so a second version-control request is dropped while the first is pending. Only the
     * Update and Ignore button handlers clear it, and the major-update dialog sets it again when it
     * shows itself again.
     */
    private static boolean isShowVersionControlMessageBox = false;

    private VersionControlService versionControlService;
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can also exist,
     * but all of them share the static version-control flag.
     */
    private static MessageBox instance = null;
    /**
     * Each dialog method assigns this just before calling show(), so it holds the dialog those
     * methods showed most recently. When a request is skipped because the app is in the
     * background, it keeps its previous value.
     */
    public AlertDialog currentDialog = null;

    public MessageBox() {
        // The service is fetched with the application context rather than an activity. Only
        // alertWhenHavingFeatureChange uses it, to read the current VersionControl.
        versionControlService = VersionControlService.getVersionControlService(ApplicationController.getInstance().getContext());;
    }

    /**
     * Creates the shared instance on the first call, which also runs the constructor and fetches
     * the version-control service. Later calls return that same object.
     */
    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    /**
     * Lets callers check whether a version-control dialog is pending. While this returns true, the
     * next VersionControl dialog call does nothing.
     */
    public boolean getIsShowVersionControlMessageBox(){
        return isShowVersionControlMessageBox;
    }

    /**
     * Single-button dialog. Pressing Try again cancels the dialog and then calls the two-argument
     * callback with the builder that produced it, so the callback can create and show the same
     * dialog again.
     */
    public void TryAgain(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            // With cancelling off, the back key cannot close the dialog, so closing it normally
            // goes through the button and its callback.
            builder.setCancelable(false);
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.try_again),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is cancelled before the callback runs, so the callback
                            // receives a dialog that is already closing.
                            dialog.cancel();
                            listener.onButtonClick(builder, dialog);
                        }
                    });
            // When this check reports that the app is in the background, the builder is dropped
            // without showing anything. In that case currentDialog is left unchanged and the
            // listener is never called.
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            // An exception from building or showing is reported to Crashlytics and logged instead
            // of reaching the caller. The click handlers run later, outside this try, so their
            // exceptions are not caught here.
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }
    /**
     * Two-button dialog that reports the choice through the three-argument callback: Try again
     * passes true and Ignore passes false. A caller can therefore handle both buttons in one
     * method, for example retrying on true and carrying on when the flag is false.
     */
    public void TryAgainIgnore(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            // Try again goes in the negative slot and Ignore in the positive slot, so their order
            // on screen follows the platform's button layout, not the order of these calls.
            builder.setNegativeButton(ApplicationController.getInstance().getContext().getString(R.string.try_again),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            listener.onButtonClick(builder, dialog, true);
                        }
                    });
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.ignore),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            listener.onButtonClick(builder, dialog, false);
                        }
                    });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }
    /**
     * Same shape as TryAgainIgnore. Settings sits in the negative slot and passes true; Cancel
     * sits in the positive slot and passes false. The callback must branch on that flag to tell
     * the two buttons apart.
     */
    public void SettingIgnore(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setNegativeButton(ApplicationController.getInstance().getContext().getString(R.string.setting),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            listener.onButtonClick(builder, dialog, true);
                        }
                    });
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            listener.onButtonClick(builder, dialog, false);
                        }
                    });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Single OK button that cancels the dialog and then calls the two-argument callback. Because
     * cancelling is off, this button is the only way the user can close the dialog.
     */
    public void Ok(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.ok), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);

                }
            });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Yes cancels the dialog and calls the two-argument callback. No only cancels, so the listener
     * hears nothing when the user declines.
     */
    public void OkCancel(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.yes), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);

                }
            });
            builder.setNegativeButton(ApplicationController.getInstance().getContext().getString(R.string.no), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Wired the same way as OkCancel: only Yes reaches the listener, and No closes the dialog
     * without calling back.
     */
    public void YesNo(String title, String m, Activity currentRunningActivity,
                      final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.yes), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);
                }
            });
            builder.setNegativeButton(ApplicationController.getInstance().getContext().getString(R.string.no), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                }
            });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Yes, No and Cancel each cancel the dialog and then call the same two-argument callback, with
     * the same builder and dialog.
     */
    public void YesNoCancel(String title, String m, Activity currentRunningActivity,
                            final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setPositiveButton(ApplicationController.getInstance().getContext().getString(R.string.yes), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);
                }
            });
            builder.setNegativeButton(ApplicationController.getInstance().getContext().getString(R.string.no), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);
                }
            });
            builder.setNeutralButton(ApplicationController.getInstance().getContext().getString(R.string.cancel), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onButtonClick(builder, dialog);
                }
            });
            if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Skipped entirely while another version-control dialog is pending. The flag is raised only
     * when the dialog is shown, so a request made in the background leaves the next one free.
     */
    public void VersionControlMajorUpdate(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            // The flag is static and shared across instances, so a pending minor or revision
            // dialog also blocks this major one, and the reverse.
            if (!isShowVersionControlMessageBox) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
                builder.setTitle(title);
                builder.setMessage(m);
                builder.setCancelable(false);
                // The label is passed as a resource id, which the builder resolves through the
                // activity. Update clears the flag before closing the dialog and forwarding to the
                // callback.
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowVersionControlMessageBox = false;
                        // Cancelling is off and the only button is Update, so this cancel() is the
                        // only path in this method that fires the cancel listener below. That
                        // listener creates and shows a fresh dialog from the same builder and
                        // raises the flag again, so the major-update dialog returns after Update
                        // is pressed.
                        dialog.cancel();
                        listener.onButtonClick(builder, dialog);
                    }
                });
                // A major update cannot be dismissed: show the dialog again when cancelled
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AlertDialog alert = builder.create();
                        alert.show();
                        isShowVersionControlMessageBox = true;
                    }
                });
                if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                    AlertDialog alert = builder.create();
                    currentDialog = alert;
                    alert.show();
                    isShowVersionControlMessageBox = true;
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Unlike the major dialog, this one has no cancel listener, so either button closes it for
     * good.
     */
    public void VersionControlMinorUpdate(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            if (!isShowVersionControlMessageBox) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
                builder.setTitle(title);
                builder.setMessage(m);
                builder.setCancelable(false);
                // Update is in the negative slot and Ignore in the positive slot; both labels are
                // resource ids resolved by the builder. Update clears the flag, cancels and calls
                // the callback.
                builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowVersionControlMessageBox = false;
                        dialog.cancel();
                        listener.onButtonClick(builder, dialog);
                    }
                });
                // Ignore never calls the listener. It only clears the flag, so a later
                // version-control request can be shown.
                builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowVersionControlMessageBox = false;
                        dialog.cancel();
                    }
                });
                if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                    AlertDialog alert = builder.create();
                    currentDialog = alert;
                    alert.show();
                    isShowVersionControlMessageBox = true;
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Wired exactly like VersionControlMinorUpdate and guarded by the same static flag; only the
     * title and message supplied by the caller differ.
     */
    public void VersionControlRevisionUpdate(String title, String m, Activity currentRunningActivity, final IButtonEventListener listener) {
        try {
            if (!isShowVersionControlMessageBox) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(currentRunningActivity);
                builder.setTitle(title);
                builder.setMessage(m);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowVersionControlMessageBox = false;
                        dialog.cancel();
                        listener.onButtonClick(builder, dialog);
                    }
                });
                builder.setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        isShowVersionControlMessageBox = false;
                        dialog.cancel();
                    }
                });

                if (!ServiceUtil.isApplicationSentToBackground(currentRunningActivity)) {
                    AlertDialog alert = builder.create();
                    currentDialog = alert;
                    alert.show();
                    isShowVersionControlMessageBox = true;
                }
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Reads the current activity from ApplicationController at call time and uses it as the host.
     * The title is read through the activity and the message through the application controller.
     */
    public void alertWhenHavingMajorChange() {
        Activity activity = ApplicationController.getInstance().currentActivity();

        // While the flag is up this call returns without showing anything, so calling it again and
        // again leaves at most one pending major-update dialog.
        VersionControlMajorUpdate(
                activity.getString(R.string.warning),
                ApplicationController.getInstance().getString(R.string.message_major_update),
                activity,
                new ButtonEventListener() {
                    @Override
                    public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                        // Runs when Update is pressed, after the flag has been cleared and the
                        // dialog cancelled.
                        AppHelper.gotoPlayStore();
                    }
                });
    }

    /**
     * The decision is made on every call from the VersionControl the service returns at that
     * moment.
     */
    public void alertWhenHavingFeatureChange(String feaureType) {
        Activity activity = ApplicationController.getInstance().currentActivity();
        VersionControl versionControl = versionControlService.getVersionControl();
        // If there is no update entry for this feature type, the method ends without showing a
        // dialog.
        if (versionControl.hasFeatureUpdateOnFeature(feaureType)) {
            FeatureUpdateVersionControl featureUpdateVersionControl = versionControl.getFeatureUpdateVersionControl(feaureType);
            // Minor is checked first. With both hasMinorUpdate and hasRevisionUpdate true, only
            // the minor dialog appears; with neither true, nothing appears. Either dialog is still
            // skipped while the shared flag is up.
            if (featureUpdateVersionControl.hasMinorUpdate) {
                VersionControlMinorUpdate(
                        activity.getString(R.string.warning),
                        activity.getString(R.string.message_minor_update),
                        activity,
                        new ButtonEventListener() {
                            @Override
                            public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                AppHelper.gotoPlayStore();
                            }
                        });
            }
            else if (featureUpdateVersionControl.hasRevisionUpdate){
                VersionControlRevisionUpdate(
                        activity.getString(R.string.warning),
                        activity.getString(R.string.message_revision_update),
                        activity,
                        new ButtonEventListener() {
                            @Override
                            public void onButtonClick(AlertDialog.Builder builder, DialogInterface dialog) {
                                AppHelper.gotoPlayStore();
                            }
                        });
            }
        }
    }

    /**
     * OK cancels the dialog and calls onClickPositive on the listener instead of onButtonClick.
     * Cancel closes the dialog without calling anything. Both labels are read through the given
     * activity rather than the application controller.
     */
    public void alertMessageWithCancelButton(String title, String m, Activity currentActivity,
                                             final IButtonEventListener listener) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
            builder.setTitle(title);
            builder.setMessage(m);
            builder.setCancelable(false);
            builder.setPositiveButton(currentActivity.getString(R.string.ok), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.cancel();
                    listener.onClickPositive();
                }
            });
            builder.setNegativeButton(currentActivity.getString(R.string.cancel), new AlertDialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // dismiss() closes the dialog without the cancel event that cancel() raises.
                    // No cancel listener is set here, so the visible result is the same.
                    dialog.dismiss();
                }
            });
            if (!ServiceUtil.isApplicationSentToBackground(currentActivity)) {
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception ex) {
            // Exceptions here are only printed as a stack trace. They are not reported to
            // Crashlytics or logged with the tag, unlike in the other dialog methods.
            ex.printStackTrace();
        }
    }

}
