/*
 * Builds a stack of native ad layers inside a FrameLayout from either a JSON layer list or a page
 * config, and turns touches into pinch-zoom and link taps. Parsing adds views to mContentLayers
 * and tap regions to mLinks, and the order of adding sets the child drawing order. ScaleListener
 * writes the shared scale, focus and translation fields, and layoutContentLayers reads them to
 * position image and image-link layers, both from onLayout and on every touch while a pinch is in
 * progress. A single tap is hit-tested against rect links using the visible image's rect and
 * reported through Listener. Callers load and unload images separately and call dispose to stop
 * the endless scroll-button animation.
 */
package fi.selbenix.ads;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is no (Context, AttributeSet) constructor, so instances can only be created in code and
 * not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class NativeView extends FrameLayout implements INativeView {
    /**
     * Callbacks to the host; onLinkClicked receives the URL of every link hit, whether it is a
     * rect region or an image link.
     */
    public interface Listener {
        void onLinkClicked(String url);

        void onPageChange(int newPage);
    }

    /**
     * Decides, per touch event, whether the parent should be told not to intercept, keeping the
     * down point between calls as gesture state.
     */
    public static class InterceptListener {
        private final int mTouchSlop;
        /**
         * Null when no single-finger gesture is being tracked, or once the finger has moved past
         * half the slop.
         */
        private Point mInitialTouch;

        public InterceptListener(Context context) {
            mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        }

        @SuppressWarnings({ "PMD.MissingBreakInSwitch", "PMD.DataflowAnomalyAnalysis" })
        public boolean shouldDisallowTouchIntercept(MotionEvent ev) {
            // Multi-touch always keeps the parent out, so a pinch stays with this view.
            if (ev.getPointerCount() > 1) {
                return true;
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Claim the gesture at first and remember where it started.
                    mInitialTouch = new Point((int) ev.getX(), (int) ev.getY());
                    return true;

                case MotionEvent.ACTION_MOVE:
                    if (mInitialTouch != null) {
                        final int xDistance = Math.abs((int) ev.getX() - mInitialTouch.x);
                        final int yDistance = Math.abs((int) ev.getY() - mInitialTouch.y);

                        // Example: a slop of 17 px gives a threshold of 8 by integer division, so
                        // a 9 px horizontal move releases the gesture; with mInitialTouch cleared,
                        // later MOVE events also return false and the parent may take over.
                        if (xDistance > mTouchSlop / 2 || yDistance > mTouchSlop / 2) {
                            mInitialTouch = null;
                            return false;
                        }

                        return true;
                    }
                    return false;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mInitialTouch = null;
                    return false;
            }
            // Any action not listed keeps interception disallowed.
            return true;
        }
    }

    /**
     * Writes the outer view's scale fields; the outer class reads them in layoutContentLayers.
     */
    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float mInitialScaleFocusX;
        private float mInitialScaleFocusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale accumulates multiplicatively and is clamped to 1..5, e.g. 4.0 × 1.5 = 6.0
            // becomes 5.0 and 1.0 × 0.8 stays 1.0, so zooming out below the original size is
            // impossible.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(1.0f, Math.min(mScaleFactor, 5.0f));

            // Translation is the drift of the focus since the pinch began, so moving both fingers
            // pans the zoomed image.
            mScaleTranslationX = detector.getFocusX() - mInitialScaleFocusX;
            mScaleTranslationY = detector.getFocusY() - mInitialScaleFocusY;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The focus is fixed for the whole pinch as the zoom anchor; the copies measure later
            // drift.
            mScaleFocusX = detector.getFocusX();
            mScaleFocusY = detector.getFocusY();
            mInitialScaleFocusX = mScaleFocusX;
            mInitialScaleFocusY = mScaleFocusY;
            // Image links and the scroll indicator fade out while zooming.
            setUiVisible(false);
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            mInitialScaleFocusX = 0.0f;
            mInitialScaleFocusY = 0.0f;

            // Animates back to 1× and zero translation over 200 ms; the focus fields keep their
            // values until the end, so the image shrinks back toward the same anchor.
            ValueAnimator scaleAnimator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("scaleFactor", mScaleFactor, 1.0f),
                    PropertyValuesHolder.ofFloat("translationX", mScaleTranslationX, 0.0f),
                    PropertyValuesHolder.ofFloat("translationY", mScaleTranslationY, 0.0f)
            ).setDuration(200);
            scaleAnimator.setInterpolator(new DecelerateInterpolator());
            // Each frame writes the shared fields and relays out directly, without waiting for a
            // layout pass.
            scaleAnimator.addUpdateListener(animation -> {
                float scaleFactor = (Float) animation.getAnimatedValue("scaleFactor");
                float translationX = (Float) animation.getAnimatedValue("translationX");
                float translationY = (Float) animation.getAnimatedValue("translationY");

                mScaleFactor = scaleFactor;
                mScaleTranslationX = translationX;
                mScaleTranslationY = translationY;
                layoutContentLayersFromDimensions();
            });
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Sets exact resting values and clears the focus so the unzoomed layout is
                    // restored, then fades image links back in.
                    mScaleFactor = 1.0f;
                    mScaleFocusX = 0.0f;
                    mScaleFocusY = 0.0f;
                    mScaleTranslationX = 0.0f;
                    mScaleTranslationY = 0.0f;
                    layoutContentLayersFromDimensions();
                    setUiVisible(true);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancellation is treated as completion, so the view never stays partly
                    // zoomed.
                    onAnimationEnd(animation);
                }
            });
            scaleAnimator.start();
        }
    }

    /**
     * Only single taps are acted on; every other callback returns false or does nothing.
     */
    public class TapListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int x = (int) e.getX();
            int y = (int) e.getY();
            processTap(new Point(x, y));

            // Runs after the link check, so a click event is reported for every tap, hit or not.
            performClick();

            return true;
        }
    }

    /**
     * Shared zoom state; 1.0 and zeros mean unzoomed.
     */
    private float mScaleFactor = 1.0f;
    private float mScaleFocusX = 0.0f;
    private float mScaleFocusY = 0.0f;
    private float mScaleTranslationX = 0.0f;
    private float mScaleTranslationY = 0.0f;

    /**
     * When true, every touch goes through InterceptListener; when false, only multi-touch events
     * do.
     */
    private final boolean mIsTouchInterceptionEnabled;
    private final Listener mListener;

    /**
     * Rect links are hit-tested in processTap; image links handle their own clicks and are faded
     * by setUiVisible.
     */
    private final List<NativeLinkLayer> mLinks = new ArrayList<>();

    /**
     * Kept in the order added, which matches the child view order because addView appends on top.
     */
    private final List<NativeContentLayer> mContentLayers = new ArrayList<>();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetectorCompat mGestureDetector;
    private final InterceptListener mInterceptListener;
    /**
     * Pixel value of IMAGE_LINK_PADDING_DP, used as the scroll button's bottom margin, the
     * image-link inset and the bounce distance.
     */
    private final int mImageLinkMargin;
    private final int IMAGE_LINK_PADDING_DP = 8;
    /**
     * Stored only so dispose can cancel the infinitely repeating animation.
     */
    private ValueAnimator mScrollButtonAnimator;

    /**
     * Builds layers from a JSON "layers" array; image loading is left to loadImageLayers.
     */
    public NativeView(Context context, Ad ad, JSONObject data, Listener listener, Executor imageExecutor, boolean isTouchInterceptionEnabled) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetectorCompat(context, new TapListener());
        mInterceptListener = new InterceptListener(context);

        mListener = listener;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;
        mImageLinkMargin = (int) Helpers.convertDpToPixels(context, IMAGE_LINK_PADDING_DP);
        setupLayers(ad, data, imageExecutor);
    }

    /**
     * Builds one page image plus its links and optional scroll button from a page config.
     */
    public NativeView(Context context, Ad ad, NativePageConfig pageAd, Listener listener, Executor imageExecutor, boolean isTouchInterceptionEnabled) {
        super(context);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetectorCompat(context, new TapListener());
        mInterceptListener = new InterceptListener(context);
        mListener = listener;
        mIsTouchInterceptionEnabled = isTouchInterceptionEnabled;
        mImageLinkMargin = (int) Helpers.convertDpToPixels(context, IMAGE_LINK_PADDING_DP);
        setupPageLayers(ad, pageAd, imageExecutor);
    }

    /**
     * Each component is expected in 0..1; an out-of-range value is only logged and still packed.
     */
    private void addColorLayer(JSONObject json) {
        try {
            JSONObject color = json.getJSONObject("color");
            double red = color.getDouble("red");
            if ((red < 0) || (red > 1)) {
                Log.error("Invalid red value: " + red);
            }
            double green = color.getDouble("green");
            if ((green < 0) || (green > 1)) {
                Log.error("Invalid green value: " + green);
            }
            double blue = color.getDouble("blue");
            if ((blue < 0) || (blue > 1)) {
                Log.error("Invalid blue value: " + blue);
            }
            double opacity = json.getDouble("opacity");
            if ((opacity < 0) || (opacity > 1)) {
                Log.error("Invalid opacity value: " + opacity);
            }
            // Packs ARGB: opacity 0.5, red 1, green 0, blue 0 gives alpha (int)127.5 = 0x7F and
            // red 0xFF, so 0x7FFF0000; the additions act as ORs while each channel fits in 8 bits.
            int colorInt = (((int) (255.0 * opacity)) << 24) + (((int) (255.0 * red)) << 16) + (((int) (255.0 * green)) << 8) + ((int) (255.0 * blue));
            NativeColorLayer layer = new NativeColorLayer(getContext(), colorInt);
            addContentLayer(layer);
        } catch (JSONException ex) {
            Log.error(ex);
        }
    }

    /**
     * Only View layers are attached and tracked, so layout, loading and dispose never see other
     * kinds.
     */
    private void addContentLayer(NativeContentLayer layer) {
        if (layer instanceof View) {
            View view = (View) layer;
            if (layer instanceof BaseImageLayer) {
                LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
                // The scroll button sits bottom-centre, lifted by the margin; other image layers
                // wrap content and are positioned in layoutContentLayers.
                if (layer instanceof NativeSmallImageLayer) {
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                    layoutParams.bottomMargin = mImageLinkMargin;
                }
                view.setLayoutParams(layoutParams);
            } else {
                // Non-image layers, such as color layers, fill the whole view.
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            addView(view);
            mContentLayers.add(layer);
        } else {
            Log.warn("Only view content layers are supported.");
        }
    }

    /**
     * Unknown or missing scale types fall back to aspect-fill, an unknown orientation falls back
     * to none, and a missing "image" key drops the layer.
     */
    private void addImageLayer(JSONObject json, Ad ad, Executor imageExecutor) {
        try {
            // Determine the desired scale type for the image: 0 = aspect-fit, 1 = aspect-fill
            int scaleType;
            if (json.has("scaleType")) {
                String scaleTypeStr = json.getString("scaleType");
                if ("aspect-fit".equals(scaleTypeStr)) {
                    scaleType = 0;
                } else {
                    if (!"aspect-fill".equals(scaleTypeStr)) {
                        Log.warn("Native image ad layer scale-type not supported - " + scaleTypeStr + ", using aspect-fill");
                    }
                    scaleType = 1;
                }
            } else {
                Log.warn("Native image ad layer scale-type not found, using aspect-fill");
                scaleType = 1;
            }

            // Get full path for the image
            String imageName = json.getString("image");
            // Image names resolve relative to the ad's directory.
            File imageFile = new File(ad.getDir(), imageName);
            String imagePath = imageFile.getAbsolutePath();

            // Required orientation: 0 = none, 1 = portrait, 2 = landscape
            int requiredOrientation = 0;
            if (json.has("requiredOrientation")) {
                String requiredOrientationString = json.getString("requiredOrientation");
                if ("landscape".equals(requiredOrientationString)) {
                    requiredOrientation = 2;
                } else if ("portrait".equals(requiredOrientationString)) {
                    requiredOrientation = 1;
                } else {
                    Log.warn("Unsupported required orientation type - " + requiredOrientationString + ", using none as default");
                }
            }

            NativeImageLayer layer = new NativeImageLayer(getContext(), imagePath, scaleType, requiredOrientation, imageExecutor, null, true);
            addContentLayer(layer);
        } catch (JSONException ignored) {
            Log.error("Bad native image layer config, ignoring layer.");
        }
    }

    /**
     * Uses DoubleRect's full() as the hit region; a missing "url" drops the layer.
     */
    private void addLinkLayer(JSONObject json) {
        try {
            String url = json.getString("url");
            NativeLinkLayer layer = new NativeLinkRectLayer(url, DoubleRect.Companion.full());
            mLinks.add(layer);
        } catch (JSONException ignored) {
            Log.error("Bad native link layer config, ignoring layer.");
        }
    }

    /**
     * Bounces the button up by mImageLinkMargin and back, 500 ms each way, forever; with a 16 px
     * margin, translationY swings between 0 and -16.
     */
    private void animateScrollIndicator(NativeSmallImageLayer scrollButton) {
        ValueAnimator scrollButtonAnimator = ValueAnimator.ofFloat(0f, -mImageLinkMargin).setDuration(500);
        scrollButtonAnimator.addUpdateListener(animation -> scrollButton.setTranslationY((Float) animation.getAnimatedValue()));
        scrollButtonAnimator.setInterpolator(new DecelerateInterpolator());
        scrollButtonAnimator.setRepeatCount(ValueAnimator.INFINITE);
        scrollButtonAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scrollButtonAnimator.start();
        mScrollButtonAnimator = scrollButtonAnimator;
    }

    /**
     * Returns the first NativeSmallImageLayer, or null; setupPageLayers adds at most one.
     */
    private BaseImageLayer getAnimatedScrollButton() {
        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeSmallImageLayer) {
                return (NativeSmallImageLayer) contentLayer;
            }
        }
        return null;
    }

    /**
     * Builds a fresh list each call, so a later change to mLinks does not affect an animation
     * already running.
     */
    private List<BaseImageLayer> getImageLinks() {
        List<BaseImageLayer> imageLinks = new ArrayList<>();
        for (NativeLinkLayer nativeLinkLayer : mLinks) {
            if (nativeLinkLayer instanceof NativeImageLinkLayer) {
                imageLinks.add((NativeImageLinkLayer) nativeLinkLayer);
            }
        }
        return imageLinks;
    }

    /**
     * Positions image layers by the zoom state and pins image links to the visible image; other
     * layers keep their FrameLayout positions.
     */
    private void layoutContentLayers(float width, float height) {
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) layer;

                float scaledHeight = height * mScaleFactor;
                float scaledWidth = width * mScaleFactor;

                // originalStart is the top left corner of the scaled layer before translation.
                float originalStartX = (-mScaleFocusX) * (mScaleFactor - 1.0f);
                float originalStartY = (-mScaleFocusY) * (mScaleFactor - 1.0f);

                // Translation is truncated separately from the start before adding.
                int left = (int) originalStartX + (int) mScaleTranslationX;
                int top = (int) originalStartY + (int) mScaleTranslationY;

                int right = left + (int) scaledWidth;
                int bottom = top + (int) scaledHeight;

                imageLayer.layout(left, top, right, bottom);
            } else if (layer instanceof NativeImageLinkLayer) {
                NativeImageLinkLayer imageLinkLayer = (NativeImageLinkLayer) layer;
                // Because the page image is added before any image link, it is positioned earlier
                // in the same pass; with no visible image layer the link is left where it was.
                Rect layerImageRect = getImageRect();
                if (layerImageRect == null) {
                    continue;
                }
                // Bottom-right corner of the image rect, inset by the margin on both axes.
                int left = layerImageRect.right - imageLinkLayer.getWidth() - mImageLinkMargin;
                int top = layerImageRect.bottom - imageLinkLayer.getHeight() - mImageLinkMargin;

                int right = left + imageLinkLayer.getWidth();
                int bottom = top + imageLinkLayer.getHeight();

                imageLinkLayer.layout(left, top, right, bottom);
            }
        }
    }

    /**
     * Uses the current bounds, so layout can rerun outside onLayout during a pinch and the
     * zoom-out animation.
     */
    private void layoutContentLayersFromDimensions() {
        layoutContentLayers(getRight() - getLeft(), getBottom() - getTop());
    }

    private void openURL(String url) {
        mListener.onLinkClicked(url);
    }

    /**
     * Only rect links are tested, and the first hit wins; the image rect is taken from the first
     * visible NativeImageLayer, or null if there is none.
     */
    private void processTap(Point point) {
        for (NativeLinkLayer nativeLinkLayer : mLinks) {
            if (nativeLinkLayer instanceof NativeLinkRectLayer) {
                NativeLinkRectLayer layer = (NativeLinkRectLayer) nativeLinkLayer;
                NativeImageLayer imageLayer = null;
                for (NativeContentLayer contentLayer : mContentLayers) {
                    if (contentLayer instanceof NativeImageLayer) {
                        NativeImageLayer candidateLayer = (NativeImageLayer) contentLayer;
                        if (candidateLayer.isVisible()) {
                            imageLayer = candidateLayer;
                            break;
                        }
                    }
                }
                Rect imageRect = imageLayer != null ? imageLayer.getImageRect() : null;
                if (layer.pointIntersects(point, imageRect)) {
                    openURL(layer.getURL());
                    break;
                }
            }
        }
    }

    /**
     * Hiding also hides the scroll indicator, but showing only fades image links back in over 100
     * ms.
     */
    private void setUiVisible(boolean visible) {
        List<BaseImageLayer> imageLinks = getImageLinks();
        if (!visible) {
            hideScrollIndicator();
        }
        if (imageLinks.isEmpty()) {
            return;
        }
        ValueAnimator imageLinkAnimator = ValueAnimator.ofFloat(visible ? new float[]{0f, 1f} : new float[]{1f, 0f}).setDuration(100);
        imageLinkAnimator.addUpdateListener(animation -> {
            for (BaseImageLayer imageLink : imageLinks) {
                imageLink.setAlpha((Float) animation.getAnimatedValue());
            }
        });
        imageLinkAnimator.setInterpolator(new DecelerateInterpolator());
        imageLinkAnimator.start();
    }

    /**
     * Entries are processed in array order; a malformed entry aborts the rest, but layers added
     * before it remain.
     */
    private void setupLayers(Ad ad, JSONObject json, Executor imageExecutor) {
        try {
            JSONArray layers = json.getJSONArray("layers");
            for (int i = 0; i < layers.length(); i++) {
                JSONObject layerJson = layers.getJSONObject(i);
                String layerType = layerJson.getString("type");
                switch (layerType) {
                    case "color":
                        addColorLayer(layerJson);
                        break;
                    case "image":
                        addImageLayer(layerJson, ad, imageExecutor);
                        break;
                    case "link":
                        addLinkLayer(layerJson);
                        break;
                    default:
                        Log.warn("Native ad layer type not supported - " + layerType);
                        break;
                }
            }
        } catch (JSONException exception) {
            // There's nothing we can do here
            Log.error("Bad native ad config");
        }
        // Requested even after a parse failure, so whatever layers exist still get laid out.
        requestLayout();
    }

    /**
     * The page image is added first, so image links and the scroll button draw above it.
     */
    private void setupPageLayers(Ad ad, NativePageConfig pageAd, Executor imageExecutor) {
        NativePageConfig.Image config = pageAd.getImage();
        File imageFile = new File(ad.getDir(), config.getName());
        String imagePath = imageFile.getAbsolutePath();

        // Scale type 0 and orientation 0 mean aspect-fit and no required orientation, by the codes
        // used in addImageLayer.
        NativeImageLayer layer = new NativeImageLayer(getContext(), imagePath, 0, 0, imageExecutor, pageAd.getImage().getSize(), false);
        // Color 0 is fully transparent.
        layer.setBackgroundColor(0);
        addContentLayer(layer);

        List<NativePageConfig.LinkLayer> links = pageAd.getLinks();
        for (NativePageConfig.LinkLayer link : links) {
            // Rect links become tap regions; image links become views with their own click
            // listener, placed in both lists so they are drawn, laid out, disposed and faded.
            // Other link types are ignored.
            if (link instanceof NativePageConfig.LinkRect) {
                NativeLinkLayer linkLayer = new NativeLinkRectLayer(link.getUrl(), ((NativePageConfig.LinkRect) link).getRect());
                mLinks.add(linkLayer);
            } else if (link instanceof NativePageConfig.LinkImage) {
                File linkFile = new File(ad.getDir(), ((NativePageConfig.LinkImage) link).getImageName());
                NativeImageLinkLayer imageLink = new NativeImageLinkLayer(getContext(), linkFile);
                imageLink.setOnClickListener(v -> openURL(link.getUrl()));
                addContentLayer(imageLink);
                mLinks.add(imageLink);
            }
        }

        // The scroll button is optional and starts bouncing as soon as it is added.
        String scrollButtonImageName = pageAd.getAnimatedScrollButtonName();
        if (scrollButtonImageName != null) {
            File scrollButtonFile = new File(ad.getDir(), scrollButtonImageName);
            NativeSmallImageLayer scrollButton = new NativeSmallImageLayer(getContext(), scrollButtonFile);
            addContentLayer(scrollButton);
            animateScrollIndicator(scrollButton);
        }
    }

    /**
     * Stops the bouncing animation, then disposes every content layer once; image links are in
     * mContentLayers, so they are included.
     */
    @Override
    public void dispose() {
        if (mScrollButtonAnimator != null) {
            mScrollButtonAnimator.cancel();
            mScrollButtonAnimator = null;
        }
        for (NativeContentLayer contentLayer : mContentLayers) {
            contentLayer.dispose();
        }
    }

    /**
     * Returns the rect of the first visible NativeImageLayer, or null if none is visible.
     */
    public Rect getImageRect() {
        for (NativeContentLayer contentLayer : mContentLayers) {
            if (contentLayer instanceof NativeImageLayer) {
                NativeImageLayer imageLayer = (NativeImageLayer) contentLayer;
                if (imageLayer.isVisible()) {
                    return imageLayer.getImageRect();
                }
            }
        }

        return null;
    }

    public void hideScrollIndicator() {
        BaseImageLayer scrollButton = getAnimatedScrollButton();

        // Skipped when there is no button, when it is already hidden, or when its alpha is below 1
        // (already fading), so repeated pinches do not stack fades.
        if (scrollButton == null
                || scrollButton.getVisibility() != VISIBLE
                || scrollButton.getAlpha() < 1) {
            return;
        }

        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(1f, 0).setDuration(100);
        fadeAnimator.addUpdateListener(animation ->
                scrollButton.setAlpha((float) animation.getAnimatedValue()
                ));
        fadeAnimator.setInterpolator(new DecelerateInterpolator());
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends INVISIBLE even when cancelled; nothing in this class shows it again.
                scrollButton.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });
        fadeAnimator.start();
    }

    /**
     * Only NativeImageLayer entries are loaded; image links and the scroll button are not touched
     * here.
     */
    public void loadImageLayers() {
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                ((NativeImageLayer) layer).loadImage();
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // FrameLayout places children by their LayoutParams first; layoutContentLayers then
        // overrides image and image-link positions, and reversing the order would let the
        // FrameLayout positions win.
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        layoutContentLayers(width, height);
    }

    @SuppressWarnings("PMD.DataflowAnomalyAnalysis")
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Requires the view to be attached, since getParent() is used without a null check.
        if (mIsTouchInterceptionEnabled || event.getPointerCount() >= 2) {
            boolean intercept = mInterceptListener.shouldDisallowTouchIntercept(event);
            getParent().requestDisallowInterceptTouchEvent(intercept);
        }

        // The scale detector sees the event before the gesture detector, and while a pinch runs
        // each event relays out the layers.
        mScaleDetector.onTouchEvent(event);
        if (mScaleDetector.isInProgress()) {
            layoutContentLayersFromDimensions();
        }

        mGestureDetector.onTouchEvent(event);
        // Always consumes the event, so this view receives the whole gesture from the first down.
        return true;
    }

    /**
     * Mirrors loadImageLayers for the same NativeImageLayer entries.
     */
    public void unloadImageLayers() {
        for (NativeContentLayer layer : mContentLayers) {
            if (layer instanceof NativeImageLayer) {
                ((NativeImageLayer) layer).unloadImage();
            }
        }
    }
}
