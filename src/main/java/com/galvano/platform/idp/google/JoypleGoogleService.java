/*
 * Gives one shared entry point to a Google helper that it loads by reflection from a fixed class
 * name, then forwards sign-in, Play Games, achievement, leaderboard and recording calls to it.
 * Most operations first call init, which loads and initializes the helper only when none is held.
 * They go on only if init succeeds, passing the caller's callback straight to the helper. A helper
 * whose init fails is dropped so a later call tries again, and a class that cannot be loaded or
 * built reports -516. expires, submitScore and the getters never call init and act only on a
 * helper already held.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;

import com.galvano.android.utils.JoypleLogger;
import com.galvano.platform.JoypleResult;
import com.galvano.platform.JoypleResultCallback;

import java.lang.reflect.Constructor;

public class JoypleGoogleService {

    private static final String TAG = "[JoypleGoogleService] ";
    /**
     * Resolved with Class.forName. It must name a class that has a public no-argument constructor
     * and implements IGoogleHelper, otherwise init reports -516.
     */
    private static final String GOOGLE_HELPER_PATH = "com.galvano.platform.idp.google.GoogleImpl";
    /**
     * Assigned before the helper's init reports back, so checkGoogleInit is already true while
     * that init is still running. It is set back to null on any failure.
     */
    private IGoogleHelper _googleHelper;

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance lazily under the JVM's class-initialization locking.
     */
    public static JoypleGoogleService getInstance() {
        return JoypleGoogleHolder.instance;
    }

    private JoypleGoogleService() {
    }

    private static final class JoypleGoogleHolder {
        public static final JoypleGoogleService instance = new JoypleGoogleService();
    }

    /**
     * When a helper is already held, this succeeds at once and the helper's init does not run
     * again. Otherwise it loads the helper and runs its init; a failure result is passed on
     * unchanged and a success is replaced with a fresh success result.
     */
    public void init(Activity activity, final JoypleResultCallback<Void> callback) {
        if (checkGoogleInit()) {
            callback.onResult(JoypleResult.getSuccessResult());
            return;
        }

        try {
            _googleHelper = getGoogleHelper();
            _googleHelper.init(activity, new JoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    if (!result.isSuccess()) {
                        _googleHelper = null;
                        callback.onResult(result);
                    } else {
                        callback.onResult(JoypleResult.getSuccessResult());
                    }
                }
            });


        } catch (Exception e) {
            // Reached by any exception from loading, constructing or casting the helper, or one
            // thrown synchronously by its init. The message assumes the library is absent.
            _googleHelper = null;
            String errorMsg = "Not Found JoypleGoogle.jar!";
            JoypleLogger.d(TAG + errorMsg);
            callback.onResult(JoypleResult.getFailResult(-516, errorMsg));
        }
    }

    /**
     * The same pattern is used by every init-gated operation below: when init fails the caller
     * gets that failure and the helper method is never called.
     */
    public void googleAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.googleAutoLogin(activity, callback);
                }
            }
        });
    }


    public void googleLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.googleLogIn(activity, callback);
                }
            }
        });
    }

    /**
     * Does nothing when no helper is held; it does not load one.
     */
    public void expires() {
        if (checkGoogleInit()) {
            _googleHelper.expires();
        }
    }

    public String getUserId() {
        return checkGoogleInit() ? _googleHelper.getUserId() : "";
    }

    public String getIdToken() {
        return checkGoogleInit() ? _googleHelper.getIdToken() : "";
    }

    public boolean isPlayGameLoginIn() {
        // Returns false rather than loading a helper when none is held.
        return checkGoogleInit() ? _googleHelper.isPlayGameLoginIn() : false;
    }

    public void playGameAutoLogin(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.playGameAutoLogin(activity, callback);
                }
            }
        });
    }

    public void playGameLogIn(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.playGameLogIn(activity, callback);
                }
            }
        });
    }

    /**
     * Only the callback is passed to the helper's logout, because the activity is used just for
     * init.
     */
    public void playGameLogOut(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.playGameLogOut(callback);
                }
            }
        });
    }

    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.showAchievements(activity, callback);
                }
            }
        });
    }

    /**
     * achId and pValue are passed on unchanged, and no range is checked here.
     */
    public void reportProgress(final Activity activity, final String achId, final double pValue,
                               final JoypleResultCallback<Void> callback) {

        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.reportProgress(activity, achId, pValue, callback);
                }
            }
        });
    }

    public void showLeaderBoardById(final Activity activity, final String leaderBoardId,
                                    final JoypleResultCallback<Void> callback) {
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.showLeaderBoardById(activity, leaderBoardId, callback);
                }
            }
        });
    }

    /**
     * Takes no callback, and the score is dropped without notice when no helper is held, since
     * this never calls init.
     */
    public void submitScore(final Activity activity, final long score, final String leaderBoardId) {
        if (checkGoogleInit()) {
            _googleHelper.submitScore(activity, score, leaderBoardId);
        }
    }

    /**
     * 녹화 다이얼로그 표시
     */
    public void videoRecording(final Activity activity, final JoypleResultCallback<Void> callback) {
        // Loads the helper first when needed, like the other callback operations.
        init(activity, new JoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if (!result.isSuccess()) {
                    callback.onResult(result);

                } else {
                    _googleHelper.videoRecording(activity, callback);
                }
            }
        });

    }
    /**
     * True once a helper has been assigned, even if its init has not yet reported back.
     */
    private boolean checkGoogleInit() {

        return _googleHelper != null;
    }

    /**
     * forName throws ClassNotFoundException, getConstructor throws NoSuchMethodException without a
     * public no-argument constructor, and the cast can throw ClassCastException. init catches all
     * of these.
     */
    private IGoogleHelper getGoogleHelper() throws Exception{
        Class<?> cls = Class.forName(GOOGLE_HELPER_PATH);
        Constructor<?> constructor = cls.getConstructor();

        return (IGoogleHelper) constructor.newInstance();

    }

}
