/*
 * Connects a native ad to a third-party adapter class that is named in the ad's own XML and driven
 * entirely by reflection. loadGenericAdapterAdData must run first: it fills className and
 * adnetworkData, and requestGenericAdapterAd needs both. The request builds the adapter, starts a
 * 10-second timeout and calls the adapter's requestNativeAd, passing this bridge as the
 * OMWCustomNativeListener. The adapter's replies come back through onNativeAdReceived,
 * onNativeAdFailedToReceived and onNativeAdClicked, which pass them on to the
 * AdMarvelAdapterListener. requestPending is shared by the timeout and these callbacks, so the
 * timer only reports a failure when the adapter has not yet replied.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.internal.AdMarvelXMLElement;
import com.admarvel.android.ads.internal.AdMarvelXMLReader;
import com.admarvel.android.ads.internal.ViewUtils;
import com.admarvel.android.ads.internal.util.AdLog;
import com.admarvel.android.ads.internal.util.XmlStringDecoder;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeAd;
import com.admarvel.android.ads.omwsdkconnector.OMWCustomNativeListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class GenericAdapterBridge extends BaseNativeAdapter implements OMWCustomNativeListener {


    AdMarvelNativeAd nativeAd = null;
    Context context = null;
    AdMarvelAdapterListener adapterListener = null;
    private OMWCustomNativeListener omwListener;
    /**
     * Set by loadGenericAdapterAdData; createAdapterInstance and every reflective lookup load the
     * adapter class by this name.
     */
    String className = null;
    /**
     * Turned into the network parameter map by parseAdNetworkData when a request is made.
     */
    String adnetworkData = null;
    /**
     * Created for each request and set back to null on failure or timeout, which turns
     * registerView and handleClick into no-ops.
     */
    Object adapterInstance = null;
    /**
     * Looked up with the parameter types (Context, OMWCustomNativeListener, Map, Map) that
     * requestGenericAdapterAd works out.
     */
    final String requestMethodName = "requestNativeAd";
    final String destroyMethodName = "onDestroy";
    final String pauseMethodName = "onPause";
    final String resumeMethodName = "onResume";
    final String registerViewMethodName = "registerView";
    final String deregisterViewMethodName = "deregisterView";
    final String handleClickMethodName = "handleClick";
    final String handleImpressionMethodName = "handleImpression";
    /**
     * Set to true just before the timeout is started; cleared by either adapter callback or by the
     * timeout itself.
     */
    boolean requestPending = false;
    /**
     * Cached class, set on each request and loaded lazily by registerView and handleClick if still
     * null.
     */
    Class<?> adapterClass = null;

    public GenericAdapterBridge(Context context,
                                AdMarvelNativeAd nativeAd,
                                AdMarvelAdapterListener adapterListener) {
        this.context = context;
        this.nativeAd = nativeAd;
        this.adapterListener = adapterListener;
    }

    /**
     * Needs className to be set and the class to have an accessible no-argument constructor; any
     * loading or construction error returns null, which requestGenericAdapterAd reports as failure
     * 304.
     */
    @Override
    protected Object createAdapterInstance() {
        try {
            if (className != null) {
                Class<?> cls = Class.forName(className);
                return cls.newInstance();
            }

        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /**
     * Does nothing until a request has created adapterInstance. getDeclaredMethod finds only a
     * registerView(View) declared by the adapter class itself, not one it inherits, and reflection
     * errors are swallowed.
     */
    public void registerView(View view) {
        AdLog.log("AdMarvelNativeGenericAdapterBridge : registerView -  registering the view.", AdLog.LogLevel.LEVEL_PRIVATE);
        try {
            if (adapterInstance != null) {
                if (adapterClass == null) {
                    adapterClass = Class.forName(className);
                }

                Method method = adapterClass.getDeclaredMethod("registerView", new Class[]{View.class});
                method.invoke(adapterInstance, new Object[]{view});
            }

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

    }

    /**
     * Returns true only when the ad XML has an xhtml child whose text, once decoded and parsed
     * again, carries non-empty className and adnetworkData attributes. Any parse error or null
     * along the way gives false.
     */
    public boolean loadGenericAdapterAdData() {
        AdLog.log("AdMarvelNativeGenericAdapterBridge : loadGenericAdapterAdData -  loading the generic adapter native ad.", AdLog.LogLevel.LEVEL_PRIVATE);
        boolean isAdAvailable = false;

        if (nativeAd != null) {
            try {
                AdMarvelXMLReader reader = new AdMarvelXMLReader();
                reader.parseXMLString(nativeAd.getXml());
                AdMarvelXMLElement adMarvelXMLElement = reader.getParsedXMLData();
                if (adMarvelXMLElement == null) {
                    return false;
                }
                Map<String, ArrayList<AdMarvelXMLElement>> children = adMarvelXMLElement.getChildren();
                // Only the first xhtml element is used; any later ones are ignored.
                if (children.containsKey("xhtml")) {
                    AdMarvelXMLElement xhtmlElement = children.get("xhtml").get(0);
                    if (xhtmlElement != null) {
                        String nativeAdAdapterData = xhtmlElement.getData();

                        // The same reader parses the decoded adapter data.
                        reader.parseXMLString(new XmlStringDecoder().decode(nativeAdAdapterData));
                        // Because the reader is reused, this now returns the inner adapter element
                        // rather than the outer ad element.
                        AdMarvelXMLElement adapterDataElement = reader.getParsedXMLData();
                        // If the inner parse yields no element, this throws NullPointerException,
                        // which is caught below so the method returns false.
                        this.className = (String) adapterDataElement.getAttributes().get("className");
                        this.adnetworkData = (String) adapterDataElement.getAttributes().get("adnetworkData");
                        // For example, className "a.B" with an empty adnetworkData leaves the
                        // result false, even though both fields are still stored.
                        if (className != null && !"".equals(className) && adnetworkData != null && !"".equals(adnetworkData)) {
                            isAdAvailable = true;
                        }

                    }
                }
            } catch (SAXException e) {

            } catch (IOException e) {

            } catch (ParserConfigurationException e) {

            } catch (NullPointerException e) {

            }

        }
        return isAdAvailable;
    }

    /**
     * Expects loadGenericAdapterAdData to have returned true; otherwise className is null, no
     * instance is created and failure is reported at once.
     */
    public void requestGenericAdapterAd() {
        AdLog.log("AdMarvelNativeGenericAdapterBridge : requestGenericAdapterAd -  requesting for the generic adapter native ad.", AdLog.LogLevel.LEVEL_PRIVATE);
        Map<String, String> networkParams;
        Map<String, Object> targetParams = new HashMap<String, Object>();
        adapterInstance = createAdapterInstance();
        // Any missing piece ends here, before the timeout is started, with the listener told of
        // the failure.
        if (adapterInstance == null || context == null || adnetworkData == null) {
            AdLog.log("AdMarvelNativeGenericAdapterBridge:requestGenericAdapterAd CustomAdapterClassName: " + className + "  CustomAdapterNetworkData:" + adnetworkData, AdLog.LogLevel.LEVEL_PRIVATE);
            onNativeAdFailedToReceived(304);
            return;
        }

        // targetParams stays an empty map when the ad supplies none, so the adapter never receives
        // null for it.
        if (nativeAd != null && nativeAd.getTargetParams() != null) {
            targetParams = nativeAd.getTargetParams();
        }

        networkParams = parseAdNetworkData(adnetworkData);

        omwListener = this;

        Object[] args = new Object[]{context, this, networkParams, targetParams};
        // Looping over the arguments being passed.
        Class[] cArg = new Class[args.length];
        // Each argument is mapped to the interface type that the adapter's method must declare;
        // for example, the HashMap targetParams maps to Map.class. The lookup therefore matches
        // only requestNativeAd(Context, OMWCustomNativeListener, Map, Map).
        for (int k = 0; k < args.length; k++) {
            if (args[k] instanceof Context) {
                cArg[k] = Context.class;
            } else if (args[k] instanceof OMWCustomNativeListener) {
                cArg[k] = OMWCustomNativeListener.class;
            } else if (args[k] instanceof Map) {
                cArg[k] = Map.class;
            }

        }

        Method method;

        try {

            // The flag is set and the timer started before invoke, so an adapter that replies
            // during the call clears the flag before the timer can fire.
            requestPending = true;

            // new Handler() needs a Looper on the calling thread; without one it throws inside
            // this try, and the request is reported as failure 304.
            checkRequestTimer();

            adapterClass = Class.forName(className);
            method = adapterClass.getDeclaredMethod(requestMethodName, cArg);

            // An exception thrown inside the adapter arrives as InvocationTargetException and
            // takes the same failure path.
            method.invoke(adapterInstance, args);
        } catch (Exception thrown) {
            onNativeAdFailedToReceived(304);
        }
    }

    /**
     * Calls the adapter's no-argument handleClick under the same conditions as registerView;
     * reflection errors are swallowed.
     */
    public void handleClick() {
        AdLog.log("AdMarvelNativeGenericAdapterBridge : handleClick - handling the click impression.", AdLog.LogLevel.LEVEL_PRIVATE);
        try {
            if (adapterInstance != null) {
                if (adapterClass == null) {
                    adapterClass = Class.forName(className);
                }
                Method method = adapterClass.getDeclaredMethod(handleClickMethodName, new Class[]{});
                method.invoke(adapterInstance, new Object[]{});
            }

        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * After 10,000 ms on the thread that called this method, a request that is still pending is
     * reported as failure 205. The listener and adapter are then dropped, so any later adapter
     * callback only logs.
     */
    void checkRequestTimer() {
        AdLog.log("AdMarvelNativeGenericAdapterBridge : checkIsRequestTimerExpired - timer for checking the request time is expired or not.", AdLog.LogLevel.LEVEL_PRIVATE);
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (requestPending) {
                    requestPending = false;
                    if (adapterListener != null) {
                        AdLog.log("AdMarvelNativeGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired", AdLog.LogLevel.LEVEL_PRIVATE);

                        adapterListener.onFailedToReceiveAd(205, ViewUtils.getErrorReason(205));
                        adapterListener = null;
                        adapterInstance = null;
                    } else {
                        AdLog.log("AdMarvelNativeGenericAdapterBridge :checkIsRequestTimerExpired - Request Time Expired - No listener found", AdLog.LogLevel.LEVEL_PRIVATE);

                    }

                }
                handler.removeCallbacks(this);

            }
        }, 1000 * 10);

    }

    /**
     * Tells the listener with an empty string, then fires the "open" pixel whether or not a
     * listener is still present.
     */
    @Override
    public void onNativeAdClicked() {
        if (adapterListener != null) {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - generic adapter's ad clicked.", AdLog.LogLevel.LEVEL_PRIVATE);

            adapterListener.onClickAd("");
        } else {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdClicked - No listener found", AdLog.LogLevel.LEVEL_PRIVATE);

        }

        if (nativeAd != null && context != null) {
            nativeAd.firePixelOfCustomAdEvents("open", context, null);
        }

    }

    /**
     * The listener always receives code 205 with its ViewUtils reason, whatever
     * MediationStatusError holds. Clearing the listener and adapter makes any repeated failure or
     * timeout only log.
     */
    @Override
    public void onNativeAdFailedToReceived(int MediationStatusError) {
        requestPending = false;
        if (adapterListener != null) {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - generic adapter's ad failed to receive.", AdLog.LogLevel.LEVEL_PRIVATE);
            adapterListener.onFailedToReceiveAd(205, ViewUtils.getErrorReason(205));
            adapterListener = null;
            adapterInstance = null;
        } else {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdFailedToReceived - No listener found", AdLog.LogLevel.LEVEL_PRIVATE);
        }

    }

    /**
     * On success the listener and adapter are kept, so clicks, registerView and handleClick keep
     * working after the ad arrives.
     */
    @Override
    public void onNativeAdReceived(OMWCustomNativeAd omwCustomNativeAd) {
        requestPending = false;
        if (adapterListener != null) {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - generic adapter's ad received.", AdLog.LogLevel.LEVEL_PRIVATE);
            adapterListener.onReceiveNativeAd(omwCustomNativeAd);
        } else {
            AdLog.log("AdMarvelNativeGenericAdapterBridge : onNativeAdReceived - No listener found", AdLog.LogLevel.LEVEL_PRIVATE);
        }

    }

}
