/*
 * Keeps the SDK's shared static state: the media id, the loaded app configuration, the init status
 * and the last init error. init records the media id, sets the status to Start and launches
 * AdvertisingIdTask. That task reads the advertising id, stores it and a fresh random UUID through
 * UserSetting, then requests the app configuration with growing retry gaps until one parses or the
 * task is cancelled. It then publishes the result and sets the status to Done or Error. The create
 * methods only construct loader, adapter and placer implementations. getAppConfInfo substitutes
 * AppConfInfoModel.DEFAULT until a configuration has been stored.
 */
package com.fenvinor.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.widget.ListAdapter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.fenvinor.android.sdk.appimp.ADVSAppImpLoader;
import com.fenvinor.android.sdk.appimp.AppImpLoaderImpl;
import com.fenvinor.android.sdk.http.HttpRequest;
import com.fenvinor.android.sdk.http.HttpRequestException;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoader;
import com.fenvinor.android.sdk.icon.IconAdLoaderImpl;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdAdapter;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacer;
import com.fenvinor.android.sdk.instream.InstreamAdAdapterImpl;
import com.fenvinor.android.sdk.instream.InstreamAdPlacerImpl;
import com.fenvinor.android.sdk.model.AppConfInfoModel;
import com.fenvinor.android.sdk.util.BaseAsyncTask;
import com.fenvinor.android.sdk.util.CustomLogger;
import com.fenvinor.android.sdk.util.UserSetting;
import com.fenvinor.android.sdk.wall.ADVSWallAdLoader;
import com.fenvinor.android.sdk.wall.WallAdLoaderImpl;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDavis {
    /**
     * Holds the failure from the latest appconf attempt. A successful parse and each call to init
     * reset it to null. It is volatile because the background task writes it while other threads
     * read it.
     */
    public static volatile Exception ADVSInitException = null;
    private static AdvertisingIdTask advertisingIdTask = null;
    /**
     * Moves from None to Start in init, then to Done or Error when loadAppConf finishes.
     */
    public static volatile ADVSInitStatusType ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeNone;
    /**
     * Sized to the processor count reported when the class is loaded.
     */
    public static ExecutorService ADVSFixedThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private static String mediaId;
    private static AppConfInfoModel appConfInfo;
    /**
     * A boxed Boolean, so setMuteLogOutput(null) is stored as is and muteLogOutput() then returns
     * null.
     */
    private static Boolean muteLogOutput = false;

    public enum ADVSInitStatusType {
        ADVSInitStatusTypeNone,
        ADVSInitStatusTypeStart,
        ADVSInitStatusTypeDone,
        ADVSInitStatusTypeError
    }

    /**
     * Runs the whole init sequence off the calling thread: advertising id, then UUID, then the
     * configuration retry loop.
     */
    private static class AdvertisingIdTask extends BaseAsyncTask<Void, Void, Void> {
        /**
         * Retry gap in milliseconds: the first wait is 3000 and each later wait doubles, so 3000,
         * 6000, 12000, 24000, 48000, then 60000 from there on.
         */
        private static final long FIRST_CONNECT_INTERVAL = 3000;
        private static final long MAX_CONNECT_INTERVAL = 60000;

        private Context mContext;

        public AdvertisingIdTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // getAdvertisingId never returns null; any Play services failure or a null id yields
            // "", and that is what gets stored.
            String adId = this.getAdvertisingId();

            UserSetting.setAdvertisingId(mContext, adId);
            // A new random UUID is generated and stored each time this task runs.
            UserSetting.setUUId(mContext, UUID.randomUUID().toString());

            this.loadAppConf();

            return null;
        }

        /**
         * Returns the id from AdvertisingIdClient, or "" when the id is null or one of the four
         * caught exceptions is thrown. The stack trace is printed and the task goes on.
         */
        private String getAdvertisingId() {
            AdvertisingIdClient.Info adInfo;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                String adId = adInfo.getId();

                if (adId != null) {
                    return adId;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
            }

            return "";
        }

        private void loadAppConf() {
            AppConfInfoModel appConf = null;

            // Starting at 0 means delay is already in the past on the first pass, so the first
            // request goes out at once.
            long delay = 0;
            // retry interval, doubled after each attempt up to the maximum
            long interval = FIRST_CONNECT_INTERVAL;

            // The loop exits only when a configuration parses or the task is cancelled; request
            // failures just schedule another attempt.
            while (appConf == null && !isCancelled()) {
                long currentTime = System.currentTimeMillis();

                // Waits in 100 ms slices rather than one long sleep, so a cancellation is seen
                // within about 100 ms.
                if (delay > currentTime) {
                    CustomLogger.d("AppConfTask waits until getting appconf");
                    this.sleep(100);
                } else {
                    HttpRequest request = new HttpRequest();
                    JSONObject responseJson;

                    try {
                        // An HttpRequestException or JSONException is kept in ADVSInitException
                        // and leaves appConf null, which triggers a retry. A null result from
                        // parseJson also retries, but leaves the exception unchanged.
                        responseJson = new JSONObject(request.appconfRequest(mContext));
                        appConf = AppConfInfoModel.parseJson(responseJson);
                        ADVSInitException = null;
                    } catch (HttpRequestException e) {
                        ADVSInitException = e;
                    } catch (JSONException e) {
                        ADVSInitException = e;
                    }

                    // Example: a failure at time t sets the next attempt for t+3000 and raises the
                    // interval to 6000. The following failure waits 6000 and raises it to 12000,
                    // and so on up to 60000.
                    delay = System.currentTimeMillis() + interval;
                    interval = Math.min(interval * 2, MAX_CONNECT_INTERVAL);
                }
            }

            // After a cancellation appConf is still null, so the stored configuration is cleared
            // and the status becomes Error.
            appConfInfo = appConf;
            ADVSInitStatus = appConf != null ? ADVSInitStatusType.ADVSInitStatusTypeDone : ADVSInitStatusType.ADVSInitStatusTypeError;
            // Clears the shared static task reference, not just this instance's.
            advertisingIdTask = null;
        }

        /**
         * An interrupt is swallowed, so the loop simply runs its next check early.
         */
        private void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Synchronized so that two concurrent calls cannot both cancel and replace the shared task.
     */
    public static synchronized void init(Context context, String mediaId) {
        if (advertisingIdTask != null) {
            // cancel(false) only marks the task as cancelled; its loop notices through isCancelled
            // between waits.
            advertisingIdTask.cancel(false);
            advertisingIdTask = null;
        }

        AppDavis.mediaId = mediaId;
        // Status and error are reset before the new task starts, so readers see Start rather than
        // an earlier result.
        ADVSInitStatus = ADVSInitStatusType.ADVSInitStatusTypeStart;
        ADVSInitException = null;

        advertisingIdTask = new AdvertisingIdTask(context);
        advertisingIdTask.execute();
    }

    public static ADVSAppImpLoader createAppImpLoader(Context context) {
        return new AppImpLoaderImpl(context);
    }

    @Deprecated
    public static ADVSIconAdLoader createIconAdLoader(Context context) {
        return new IconAdLoaderImpl(context);
    }

    @Deprecated
    public static ADVSWallAdLoader createWallAdLoader(Activity activity) {
        return new WallAdLoaderImpl(activity);
    }

    /**
     * Shortcut for the full overload with position 0 and a null position list.
     */
    public static <T extends ListAdapter> ADVSInstreamAdAdapter<T> createInstreamAdAdapter(Context context, T adapter, String zoneId) {
        return new InstreamAdAdapterImpl<>(context, adapter, zoneId, 0, null);
    }

    public static <T extends ListAdapter> ADVSInstreamAdAdapter<T> createInstreamAdAdapter(Context context, T adapter, String zoneId, int position, List<Integer> positionList) {
        return new InstreamAdAdapterImpl<>(context, adapter, zoneId, position, positionList);
    }

    /**
     * Passes null as the second constructor argument, together with position 0 and no position
     * list.
     */
    public static ADVSInstreamAdPlacer createInstreamAdPlacer(Context context, String zoneId) {
        return new InstreamAdPlacerImpl(context, null, zoneId, 0, null);
    }

    public static ADVSInstreamAdPlacer createInstreamAdPlacer(Context context, String zoneId, int position, List<Integer> positionList) {
        return new InstreamAdPlacerImpl(context, null, zoneId, position, positionList);
    }

    public static void setMuteLogOutput(Boolean mute) {
        muteLogOutput = mute;
    }

    public static String getMediaId() {
        return mediaId;
    }

    /**
     * Returns DEFAULT while no configuration is stored, including before init, during retries and
     * after Error.
     */
    public static AppConfInfoModel getAppConfInfo() {
        if (appConfInfo == null) {
            return AppConfInfoModel.DEFAULT;
        }

        return appConfInfo;
    }

    public static Boolean muteLogOutput() {
        return muteLogOutput;
    }
}
