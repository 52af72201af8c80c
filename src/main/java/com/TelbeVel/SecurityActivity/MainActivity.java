/*
 * Shows the product's stored image beside the scanned picture and lets the user zoom and pan both
 * at once. Every redraw goes through applyZoom or applyInnerZoom, which read the bitmaps from
 * AppGlobals, fit each to an area and scale it by the zoom step. They then clamp the pan offset
 * and store it in the offset field that the touch listeners start each gesture from. onResume
 * draws once, and loadSettings redraws after restoring or measuring the area sizes. The
 * correspondence button swaps the main layout for an inflated inner view, snackbars ask the user
 * to confirm the comparison, and the other buttons and Back leave for other screens.
 */
package com.TelbeVel.SecurityActivity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.TelbeVel.SecurityActivity.core.PrefsHelper;
import com.TelbeVel.SecurityActivity.model.AppGlobals;
import com.TelbeVel.SecurityActivity.model.BitmapDrawableWrapper;
import com.TelbeVel.SecurityActivity.model.DragFloatActionButton;
import com.TelbeVel.SecurityActivity.model.EventLogger;
import com.TelbeVel.SecurityActivity.model.LocaleContextWrapper;

public class MainActivity extends Activity {
    /**
     * Static, so the last positive filler width and tips-height offset computed by loadSettings
     * outlive this instance. They are reused when a new measurement rounds down to 0 px.
     */
    static int savedWidthOffset;
    static int savedHeightOffset;
    private Context context;
    private FrameLayout frameLayout;
    private LinearLayout contentLayout;
    private LayoutInflater inflater;
    private TextView downloadLogoText;
    private TextView photoLogoText;
    private ImageView downloadImage;
    private ImageView sourceImage;
    TextView downloadFilling1, downloadFilling2;
    TextView sourceFilling1, sourceFilling2;
    private ImageView downloadAnimImage;
    private ImageView sourceAnimImage;
    private AnimationDrawable frameAnimation;
    private ImageButton productButton;
    private ImageButton correspondenceButton;
    private ImageButton scannerButton;
    private ImageButton settingButton;
    private ImageView enterpriseNameImage;
    private TextView titleText;
    ProgressBar progressBar;
    LinearLayout bottomLayout;
    TextView redLine;
    private TextView tipsText;
    private Bitmap originalBitmap;
    private Bitmap scannedBitmap;
    /**
     * Refilled from the default display before each use in applyZoom and applyInnerZoom, so it
     * holds the current screen size there.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * applyZoom replaces matrixOrg and matrixScan with new objects on each call. The touch
     * listeners then copy the matrices saved at ACTION_DOWN into whatever objects the fields hold
     * at that moment.
     */
    private Matrix matrixOrg = new Matrix();
    private Matrix matrixScan = new Matrix();
    private Matrix savedOrgMatrix = new Matrix();
    private Matrix savedScanMatrix = new Matrix();
    /**
     * Holds the ACTION_DOWN point minus the current offset, so the finger position minus
     * touchStart gives the new pan offset. Example: offset.x = -200 and a press at x = 500 give
     * touchStart.x = 700, and moving to 450 passes -250.
     */
    private PointF touchStart = new PointF();
    private TouchMode touchMode;
    /**
     * Tap zoom level shared by every touch listener, cycling 1, 2, 3 and back to 1. applyZoom and
     * applyInnerZoom take it as the multiplier on the fitted scale.
     */
    private int zoomStep = 1;
    /**
     * Pan offset in view pixels, shared by all four image touch listeners and by both zoom
     * methods, which store their clamped result here.
     */
    private PointF offset = new PointF();
    private boolean zoomingIn = true;
    /**
     * dragging and moveCount are shared by all the image listeners as well; moveCount goes back to
     * 0 on ACTION_UP.
     */
    private boolean dragging = false;
    private int moveCount = 0;
    /**
     * False while the main layout is shown and true while the inner view is shown. The
     * correspondence click reads it to pick the touch mode and then flips it.
     */
    private boolean zoomMode = false;

    // A short tap cycles through the zoom steps; after ten move events the touch becomes a drag.
    View.OnTouchListener scanTouchListener = new View.OnTouchListener()
    {              @Override
        public boolean onTouch(View v, MotionEvent event)  {
            // Masking with 0xFF keeps only the action code. A second finger's ACTION_POINTER_DOWN
            // or ACTION_POINTER_UP therefore falls to the default branch instead of matching DOWN
            // or UP.
            int action = 0xFF & event.getAction();
            switch (action)  {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    System.out.println("Action DOWN x:" + event.getX() + "y:" + event.getY());
                    touchStart.set(event.getX() - offset.x, event.getY() - offset.y);
                    // The snapshots taken here are copied back into the matrix fields after every
                    // applyZoom during a drag and on release.
                    savedOrgMatrix.set(matrixScan);
                    savedScanMatrix.set(matrixScan);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Until the threshold is reached, each move only increments moveCount, so
                    // small finger jitter during a tap does not pan the image.
                    if ((moveCount == 10) && (!dragging)) {
                       dragging = true;
                    }

                    if (dragging)  {
                        // The pan offset passed is the finger position minus touchStart; applyZoom
                        // clamps it and stores it in offset.
                        applyZoom(zoomStep, event.getX() - touchStart.x, event.getY() - touchStart.y);
                        matrixOrg.set(savedOrgMatrix);
                        matrixScan.set(savedScanMatrix);
                    } else {
                        moveCount += 1;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!dragging)  {
                        // A tap at step 3 returns to step 1 with no offset and returns early, so
                        // the shared applyZoom call and the moveCount reset below are not run a
                        // second time.
                        if (zoomStep == 3) {
                            zoomingIn = false;
                            zoomStep = 1;
                            offset.x = 0F;
                            offset.y = 0F;
                            applyZoom(zoomStep, offset.x, offset.y);
                            moveCount = 0;
                            return true;
                        } else {
                            // From step 1, a tap sets zoomingIn and goes to step 2, and the next
                            // tap goes to 3. The offset then moves by minus the tap point: a tap
                            // at x = 300 with offset 0 gives offset.x = -300 at step 2, which
                            // applyZoom then clamps.
                            if (zoomStep == 1) {
                                zoomingIn = true;
                                zoomStep += 1;
                            } else if (!zoomingIn) {
                                zoomStep -= 1;
                            } else {
                                zoomStep += 1;
                            }
                            offset.x -= event.getX();
                            offset.y -= event.getY();
                        }
                    } else {
                        // After a drag, the final offset is recomputed from the release point and
                        // reapplied by the applyZoom call below.
                        offset.x = event.getX() - touchStart.x;
                        offset.y = event.getY() - touchStart.y;
                        matrixOrg.set(savedOrgMatrix);
                        matrixScan.set(savedScanMatrix);
                    }
                    applyZoom(zoomStep, offset.x, offset.y);
                    moveCount = 0;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * Same tap and drag rules as scanTouchListener, but attached to downloadImage. Both views move
     * together because applyZoom redraws them both.
     */
    View.OnTouchListener orgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = 0xFF & event.getAction();
            switch (action)  {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    touchStart.set(event.getX() - offset.x, event.getY() - offset.y);
                    savedOrgMatrix.set(matrixOrg);
                    savedScanMatrix.set(matrixScan);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if ((moveCount == 10) && (!dragging)) {
                        dragging = true;
                    }

                    if (dragging)  {
                        applyZoom(zoomStep, event.getX() - touchStart.x, event.getY() - touchStart.y);
                        matrixOrg.set(savedOrgMatrix);
                        matrixScan.set(savedScanMatrix);
                    } else {
                        moveCount += 1;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!dragging)  {
                        if (zoomStep == 3) {
                            zoomingIn = false;
                            zoomStep = 1;
                            offset.x = 0F;
                            offset.y = 0F;
                            applyZoom(zoomStep, offset.x, offset.y);
                            moveCount = 0;
                            return true;
                        } else {
                            if (zoomStep == 1) {
                                zoomingIn = true;
                                zoomStep += 1;
                            } else if (!zoomingIn) {
                                zoomStep -= 1;
                            } else {
                                zoomStep += 1;
                            }
                            offset.x -= event.getX();
                            offset.y -= event.getY();
                        }
                    } else {
                        offset.x = event.getX() - touchStart.x;
                        offset.y = event.getY() - touchStart.y;
                        matrixOrg.set(savedOrgMatrix);
                        matrixScan.set(savedScanMatrix);
                    }
                    applyZoom(zoomStep, offset.x, offset.y);
                    moveCount = 0;
                    break;

                default:
                    break;
            }
            return true;
        }
    };

    private View.OnClickListener productClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing animateProductButton stops initViews from restarting the product button
            // animation when this screen is shown again.
            AppGlobals.animateProductButton = false;
            // Swaps in the static product image, replacing any running frame animation on the
            // background, before leaving for ProductActivity.
            productButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.product_ca_120x120_cn));
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, ProductActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener scannerClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            // Clears the stored scanned picture before returning to TouchActivity, as the Back key
            // handler does.
            AppGlobals.setScannedPicture(null);
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, TouchActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            // Records MainActivity as AppGlobals.activityClass and turns debug mode off before
            // opening SettingActivity and finishing this screen.
            AppGlobals.setDebugMode(false);
            AppGlobals.activityClass = MainActivity.class;
            Intent intent = new Intent();
            intent.setClass(MainActivity.this, SettingActivity.class);
            MainActivity.this.startActivity(intent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener correspondenceClickListener = new View.OnClickListener()
    {
        public void onClick(View v) {
            // Trace from the start: zoomMode is false, so touchMode becomes DRAG, resetZoom keeps
            // it, toggleInnerView shows the inner view and zoomMode turns true. The next click
            // sets ZOOM, so toggleInnerView restores the main layout.
            if (zoomMode) {
                correspondenceButton.setBackgroundResource(R.drawable.chang_ca_120x120_cn);
                zoomStep = 1;
                offset.x = 0F;
                offset.y = 0F;
                applyZoom(1.0F, 0.0F, 0.0F);
                AppGlobals.applyMatrix(null);
                touchMode = TouchMode.ZOOM;
            } else {
                correspondenceButton.setBackgroundResource(R.drawable.chang_ca_120x120_cn);
                zoomStep = 1;
                offset.x = 0F;
                offset.y = 0F;
                applyZoom(1.0F, 0.0F, 0.0F);
                applyInnerZoom(1.0F, 0.0F, 0.0F);
                AppGlobals.applyMatrix(null);
                touchMode = TouchMode.DRAG;
            }
            // The matrices are cleared here and then rebuilt by resetZoom, so both images start at
            // step 1 with no offset in whichever view is shown next.
            clearImageMatrices();
            resetZoom();
            toggleInnerView();
            zoomMode = !zoomMode;
        }
    };

    private View.OnTouchListener scannerTouchListener = new View.OnTouchListener()
    {
        // Returning false leaves the event to the click listener. The pressed image is swapped
        // back 200 ms after release.
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                scannerButton.setBackgroundResource(R.drawable.back_ca_120x120_cn);
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        scannerButton.setBackgroundResource(R.drawable.back_cb_120x120_cn);
                    }
                }, 200L);
            }
            return false;
        }
    };

    private View.OnTouchListener settingTouchListener = new View.OnTouchListener()
    {
        // Same pressed-image swap as the scanner button, with a 200 ms wait before the released
        // image returns; returning false keeps the click listener working.
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                settingButton.setBackgroundResource(R.drawable.esystem_sa_400x240_cn);
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        settingButton.setBackgroundResource(R.drawable.esystem_sb_400x240_cn);
                    }
                }, 200L);
            }
            return false;
        }
    };

    /**
     * At most one question snackbar and one warning snackbar are held. Each show method dismisses
     * and replaces its own previous one, and onDestroy dismisses both.
     */
    Snackbar questionSnackbar = null;
    Snackbar warningSnackbar = null;
    /**
     * Set false in onDestroy so the delayed question posted from onCreate is skipped once the
     * activity is gone.
     */
    boolean isActive = true;

    /**
     * In toggleInnerView, DRAG shows the inner view and ZOOM restores the main layout. resetZoom
     * turns any value other than ZOOM, including the initial null, into DRAG.
     */
    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM;
    }

    /**
     * Rebuilds both image matrices from scratch. Each bitmap is fitted whole into its area and
     * multiplied by level, then shifted by the clamped offset. Example: a 1000x2000 bitmap in a
     * 1000x800 area gives orgScale = min(1.0, 0.4) = 0.4 at level 1 and 0.8 at level 2.
     */
    private void applyZoom(float level, float offsetX, float offsetY) {
        matrixOrg = new Matrix();
        matrixScan = new Matrix();

        // Reads both bitmaps from AppGlobals on every call, so getProduct() and
        // getScannedPicture() must be non-null here. The fields are also what createScaledOriginal
        // and createScaledScanned later stretch.
        originalBitmap = AppGlobals.getProduct().image;
        scannedBitmap = AppGlobals.getScannedPicture().bitmap;
        int orgHeight = originalBitmap.getHeight();
        int orgWidth = originalBitmap.getWidth();
        int scanHeight = scannedBitmap.getHeight();
        int scanWidth = scannedBitmap.getWidth();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int orgAreaHeight = displayMetrics.heightPixels;
        int orgAreaWidth = displayMetrics.widthPixels;
        int scanAreaHeight;
        int scanAreaWidth;
        // widthAdjusted means loadSettings found the image narrower than its area and added side
        // fillers. The stored area sizes then replace the display size as the fit area.
        if (widthAdjusted) {
            orgAreaHeight = downloadHeight;
            orgAreaWidth = downloadWidth;
            scanAreaHeight = scannerHeight;
            scanAreaWidth = scannerWidth;
        } else {
            scanAreaWidth = orgAreaWidth;
            scanAreaHeight = orgAreaHeight;
        }

        float orgScale = Math.min(orgAreaWidth / (float) orgWidth * level, orgAreaHeight / (float) orgHeight * level);
        // scanScale fits the scanned bitmap to its own area, so the two images can end up at
        // different scales while receiving the same translation.
        float scanScale = Math.min((float) scanAreaWidth / scanWidth * level, (float) scanAreaHeight / scanHeight * level);
        // scaledWidth and scaledHeight multiply by level a second time, on top of the level already
        // in orgScale, so they grow with the square of the level. They feed only the edge clamps
        // below.
        float scaledWidth = orgWidth * orgScale * level;
        float scaledHeight = orgHeight * orgScale * level;
        matrixOrg.postScale(orgScale, orgScale);
        matrixScan.postScale(scanScale, scanScale);

        // Keep the image edges inside the view.
        if (offsetX > 0.0F) {
            offsetX = 0.0F;
            System.out.println("左方超出邊界!");
        }
        if (offsetY > 0.0F) {
            offsetY = 0.0F;
            System.out.println("上方超出邊界!");
        }
        // The right edge is clamped through scaledWidth * (1 / level - 1). That is zero at level 1,
        // so any negative offset there snaps back to 0. At level 2, with a 1000 px bitmap and
        // orgScale = 2.16, scaledWidth = 4320 and the limit is (2160 - 4320) / 2 = -1080, so offsetX
        // stays at or above -1080.
        if (scaledWidth / level - scaledWidth > offsetX * level) {
            offsetX = (scaledWidth / level - scaledWidth) / level;
            System.out.println("右方超出邊界!");
        }
        // Same bound for the bottom edge, using scaledHeight.
        if (scaledHeight / level - scaledHeight > offsetY * level) {
            offsetY = (scaledHeight / level - scaledHeight) / level;
            System.out.println("下方超出邊界!");
        }

        offset.x = offsetX;
        offset.y = offsetY;
        matrixOrg.postTranslate(offsetX, offsetY);
        matrixScan.postTranslate(offsetX, offsetY);

        downloadImage.setImageMatrix(matrixOrg);
        downloadImage.setImageBitmap(originalBitmap);

        sourceImage.setImageMatrix(matrixScan);
        sourceImage.setImageBitmap(scannedBitmap);
    }

    /**
     * Polls every 100 ms until the animation shows its last frame. It then hides the frame view,
     * shows sourceImage and zooms it out from the crop rectangle to full size over 500 ms.
     */
    private void playFrames(final AnimationDrawable frameAnimation) {
        new Handler().postDelayed(new Runnable()
        {
            public void run() {
                if (frameAnimation.getCurrent() != frameAnimation.getFrame(-1 + frameAnimation.getNumberOfFrames())){
                    MainActivity.this.playFrames(frameAnimation);
                } else {
                    MainActivity.this.frameAnimation.stop();
                    MainActivity.this.sourceAnimImage.setVisibility(View.GONE);
                    MainActivity.this.sourceImage.setVisibility(View.VISIBLE);
                    // cropRect holds x, y, width and height in lastBitmap pixels. The start scale
                    // is the crop's share of the bitmap, so a 400 px crop of a 1000 px bitmap
                    // starts at 0.4.
                    float scaleFrom = (float) AppGlobals.cropRect[2] / AppGlobals.lastBitmap.getWidth();
                    float scaleY = (float) AppGlobals.cropRect[3] / AppGlobals.lastBitmap.getHeight();
                    // The start shift is the distance from the crop's centre to the bitmap's
                    // centre, converted to view pixels. Example: a bitmap 1000 px wide with crop x
                    // = 100 and width 400 gives a centre of 300, so 300 - 500 = -200, which is
                    // -100 in a 500 px view.
                    float tranX = (AppGlobals.cropRect[0] + AppGlobals.cropRect[2] / 2.0F - AppGlobals.lastBitmap.getWidth() / 2.0F) * ((float) MainActivity.this.sourceAnimImage.getWidth() / AppGlobals.lastBitmap.getWidth());
                    float tranY = (AppGlobals.cropRect[1] + AppGlobals.cropRect[3] / 2.0F - AppGlobals.lastBitmap.getHeight() / 2.0F) * ((float) MainActivity.this.sourceAnimImage.getHeight() / AppGlobals.lastBitmap.getHeight());
                    ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "scaleX", new float[] { scaleFrom, 1.0F });
                    ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "scaleY", new float[] { scaleY, 1.0F });
                    ObjectAnimator translationXAnimator = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "translationX", new float[] { tranX, 0.0F });
                    ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "translationY", new float[] { tranY, 0.0F });
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(translationXAnimator).with(translationYAnimator);
                    animatorSet.setDuration(500L);
                    animatorSet.start();
                }
            }
        }, 100);
    }

    /**
     * Builds an indefinite snackbar with an empty built-in text and inserts the custom question
     * layout at index 0, ahead of the snackbar's own content. No hands over to
     * DismissClickListener with the same message, and Yes opens ProductActivity.
     */
    private void showQuestion(final String message)
    {
        if (questionSnackbar != null) {
            if (questionSnackbar.isShown()) {
                questionSnackbar.dismiss();
            }
            questionSnackbar = null;
        }

        questionSnackbar = Snackbar.make(
                findViewById(R.id.snackbar),
                "",
                Snackbar.LENGTH_INDEFINITE);
        View snackbarView = questionSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#00000000"));
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ((Snackbar.SnackbarLayout)snackbarView).addView(LayoutInflater.from(snackbarView.getContext()).inflate(R.layout.snackbar_addview, null), 0);
        TextView messageText = snackbarView.findViewById(R.id.tv_text);
        messageText.setText(message);

        Button noButton = snackbarView.findViewById(R.id.btn_no);
        noButton.setOnClickListener(new DismissClickListener(this, message));

        Button yesButton = snackbarView.findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (questionSnackbar != null) {
                    if (questionSnackbar.isShown()) {
                        questionSnackbar.dismiss();
                    }
                    questionSnackbar = null;
                }

                // Clearing isProcessing stops initViews from replaying the loading sequence, and
                // onCreate from using the long delay, when this screen opens again.
                AppGlobals.isProcessing = false;
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, ProductActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
                // Called right after startActivity and finish, where it sets the slide animation
                // for this transition.
                MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        questionSnackbar.show();
    }

    /**
     * Forces ZOOM first so resetZoom leaves the touch mode alone, then redraws at step 1 and
     * requests a garbage collection.
     */
    private void resetState() {
        touchMode = TouchMode.ZOOM;
        resetZoom();
        releaseMemory();
    }

    /**
     * Applies the same fit, scale and clamp as applyZoom to the two inner-view images. It always
     * fits to the whole display and builds local matrices, so the matrixOrg and matrixScan fields
     * keep what applyZoom last built. Returns early until toggleInnerView has looked up
     * innerOrgImage.
     */
    private void applyInnerZoom(float level, float offsetX, float offsetY) {
        if (innerOrgImage == null) {
            return;
        }
        Matrix matrixOrg = new Matrix();
        Matrix matrixScan = new Matrix();

        originalBitmap = AppGlobals.getProduct().image;
        scannedBitmap = AppGlobals.getScannedPicture().bitmap;
        int orgHeight = originalBitmap.getHeight();
        int orgWidth = originalBitmap.getWidth();
        int scanHeight = scannedBitmap.getHeight();
        int scanWidth = scannedBitmap.getWidth();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float displayHeight = displayMetrics.heightPixels;
        float displayWidth = displayMetrics.widthPixels;

        // displayHeight and displayWidth are floats here, so these divisions are not truncated.
        float orgScale = Math.min(displayWidth / orgWidth * level, displayHeight / orgHeight * level);
        float scanScale = Math.min(displayWidth / scanWidth * level, displayHeight / scanHeight * level);
        float scaledWidth = orgWidth * orgScale * level;
        float scaledHeight = orgHeight * orgScale * level;
        matrixOrg.postScale(orgScale, orgScale);
        matrixScan.postScale(scanScale, scanScale);

        if (offsetX > 0.0F) {
            offsetX = 0.0F;
            System.out.println("左方超出邊界!");
        }
        if (offsetY > 0.0F) {
            offsetY = 0.0F;
            System.out.println("上方超出邊界!");
        }
        if (scaledWidth / level - scaledWidth > offsetX * level) {
            offsetX = (scaledWidth / level - scaledWidth) / level;
            System.out.println("右方超出邊界!");
        }
        if (scaledHeight / level - scaledHeight > offsetY * level) {
            offsetY = (scaledHeight / level - scaledHeight) / level;
            System.out.println("下方超出邊界!");
        }

        // The shared offset is written here too, so the main images would start from it later; the
        // correspondence click sets it back to 0 before switching.
        offset.x = offsetX;
        offset.y = offsetY;
        matrixOrg.postTranslate(offsetX, offsetY);
        matrixScan.postTranslate(offsetX, offsetY);

        innerOrgImage.setImageMatrix(matrixOrg);
        innerOrgImage.setImageBitmap(originalBitmap);

        innerScanImage.setImageMatrix(matrixScan);
        innerScanImage.setImageBitmap(scannedBitmap);
    }

    /**
     * Uses the same snackbar setup as showQuestion, but with the warning layout. No dismisses the
     * warning and shows the question again with the same message; Yes opens TouchActivity and
     * finishes this screen.
     */
    final void showWarning(final String message)
    {
        if (warningSnackbar != null) {
            if (warningSnackbar.isShown()) {
                warningSnackbar.dismiss();
            }
            warningSnackbar = null;
        }

        warningSnackbar = Snackbar.make(
                findViewById(R.id.snackbar),
                "",
                Snackbar.LENGTH_INDEFINITE);
        View snackbarView = warningSnackbar.getView();
        snackbarView.setBackgroundColor(Color.parseColor("#00000000"));
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        ((Snackbar.SnackbarLayout)snackbarView).addView(LayoutInflater.from(snackbarView.getContext()).inflate(R.layout.snackbar_addview_warning, null), 0);
        TextView messageText = snackbarView.findViewById(R.id.tv_text);

        Button noButton = snackbarView.findViewById(R.id.btn_no);
        noButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }
                MainActivity.this.showQuestion(message);
            }
        });

        Button yesButton = snackbarView.findViewById(R.id.btn_yes);
        yesButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, TouchActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
            }
        });
        warningSnackbar.show();
    }

    /**
     * Looks up every view, then either plays the loading sequence or shows the final images at
     * once, depending on AppGlobals.isProcessing. Needs setContentView first and a non-null
     * AppGlobals.getProduct().
     */
    private void initViews() {
        context = this;
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        frameLayout = findViewById(R.id.myFramelayout);
        contentLayout = findViewById(R.id.myLayout);
        downloadLogoText = findViewById(R.id.txtDownloadLogo);
        photoLogoText = findViewById(R.id.txtPhotographLogo);
        downloadImage = findViewById(R.id.imgDownload);
        sourceImage = findViewById(R.id.imgSource);
        downloadFilling1 = findViewById(R.id.imgDownloadfilling);
        downloadFilling2 = findViewById(R.id.imgDownloadfilling2);
        sourceFilling1 = findViewById(R.id.imgSourcefilling);
        sourceFilling2 = findViewById(R.id.imgSourcefilling2);
        downloadAnimImage = findViewById(R.id.imgDownloadAnimate);
        downloadAnimImage.setImageResource(R.mipmap.ic_launcher);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        sourceAnimImage = findViewById(R.id.imgSourceAnimate);
        // The progress bar runs for 900 ms and the download image grows in 100 ms later. At 1400
        // ms the download label changes and its placeholder hides, at 1500 ms the photo frame
        // animation starts, and at 3000 ms the photo label changes. onCreate waits the same 3000
        // ms before asking its question.
        if (AppGlobals.isProcessing) {
            startLoadingAnimation();
            new Handler().postDelayed(new Runnable()
            {
                public void run() {
                    downloadLogoText.setText(getString(R.string.saveimage));
                    downloadAnimImage.setVisibility(View.GONE);
                }
            }, 1400L);
            new Handler().postDelayed(new Runnable()
            {
                public void run() {
                    startPhotoAnimation();
                }
            }, 1500L);
            new Handler().postDelayed(new Runnable()
            {
                public void run() {
                    photoLogoText.setText(getString(R.string.phoneimage));
                }
            }, 3000L);
        } else {
            downloadImage.setVisibility(View.VISIBLE);
            downloadAnimImage.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            sourceImage.setVisibility(View.VISIBLE);
            sourceAnimImage.setVisibility(View.GONE);
            photoLogoText.setVisibility(View.VISIBLE);
        }

        productButton = findViewById(R.id.btnProduct);
        correspondenceButton = findViewById(R.id.btnCorrespondence);
        scannerButton = findViewById(R.id.btnScanner);
        settingButton = findViewById(R.id.btnSetting);
        LinearLayout productLayout = findViewById(R.id.linProduct);
        LinearLayout scannerLayout = findViewById(R.id.linScanner);
        enterpriseNameImage = findViewById(R.id.imgEnterpriseName);
        titleText = findViewById(R.id.txtTitle);
        tipsText = findViewById(R.id.txtTips);

        // Default images for all four buttons; the product button's image is set again just below,
        // depending on its animation flag.
        productButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.product_cb_120x120_cn));
        correspondenceButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.chang_ca_120x120_cn));
        scannerButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_cb_120x120_cn));
        settingButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.esystem_sb_400x240_cn));

        // The product button loops its frame animation only when the product asks for it and a
        // product click has not cleared animateProductButton.
        if ((AppGlobals.getProduct().isActivity) && (AppGlobals.animateProductButton))
        {
            productButton.setBackgroundResource(R.drawable.btnproduct);
            AnimationDrawable frameAnimation = (AnimationDrawable)productButton.getBackground();
            frameAnimation.setOneShot(false);
            frameAnimation.start();
        } else {
            productButton.setBackgroundResource(R.drawable.product_cb_120x120_cn);
        }

        productButton.setOnClickListener(productClickListener);
        correspondenceButton.setOnClickListener(correspondenceClickListener);
        scannerButton.setOnClickListener(scannerClickListener);
        scannerButton.setOnTouchListener(scannerTouchListener);
        settingButton.setOnClickListener(settingClickListener);
        settingButton.setOnTouchListener(settingTouchListener);
        downloadImage.setOnTouchListener(orgTouchListener);
        sourceImage.setOnTouchListener(scanTouchListener);

        // The enterprise logo bitmap replaces the title text when the product has one; otherwise
        // the enterprise name is shown as text.
        if (AppGlobals.getProduct().image1 != null) {
            enterpriseNameImage.setImageBitmap(AppGlobals.getProduct().image1);
            enterpriseNameImage.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
        } else {
            enterpriseNameImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(AppGlobals.getProduct().enterpriseName);
        }

        bottomLayout = findViewById(R.id.linearLayoutBotton);
        redLine = findViewById(R.id.red_line);
        LinearLayout titleLayout = findViewById(R.id.LinearLayoutTitle);
        floatButton = findViewById(R.id.img_btn);
        floatButton.setImageBitmap(AppGlobals.getProduct().lab05BtnImg);
        // The floating button is made visible only when the product has a non-empty webUrl and a
        // button image; otherwise it keeps the visibility given in the layout.
        if ((!AppGlobals.getProduct().webUrl.equals("")) && (AppGlobals.getProduct().lab05BtnImg != null)) {
            floatButton.setVisibility(View.VISIBLE);
        }
        // Positioned from AppGlobals.floatButtonX and floatButtonY rather than from the layout.
        floatButton.setX(AppGlobals.floatButtonX);
        floatButton.setY(AppGlobals.floatButtonY);
        floatButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, CompanyWebActivity.class);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
                MainActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Image area and tips sizes in pixels, filled by loadSettings from stored values or by
     * measuring the views. applyZoom uses the first four once widthAdjusted is set.
     */
    int downloadWidth = 0;
    int downloadHeight = 0;
    int scannerWidth = 0;
    int scannerHeight = 0;
    int tipsHeight = 0;
    /**
     * Doubles as a flag: loadSettings sets it to 10 when the stored sizes are usable and to 1100
     * when the views must be measured and the sizes saved.
     */
    int delayMillis = 1100;

    /**
     * Restores the image area sizes from PrefsHelper.ApiKeys, or measures them after 1100 ms when
     * a value is zero or unreadable. It then sizes the tips text or the side fillers to the
     * image's aspect ratio and redraws at step 1. onResume calls it on the UI thread, where
     * runOnUiThread runs the outer block at once and only the inner block waits.
     */
    private void loadSettings() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    downloadWidth = Integer.parseInt(PrefsHelper.ApiKeys.getValue("imgdownloadw"));
                    downloadHeight = Integer.parseInt(PrefsHelper.ApiKeys.getValue("imgdownloadh"));
                    scannerWidth =  Integer.parseInt(PrefsHelper.ApiKeys.getValue("imgscannerw"));
                    scannerHeight =  Integer.parseInt(PrefsHelper.ApiKeys.getValue("imgscannerh"));
                    tipsHeight =  Integer.parseInt(PrefsHelper.ApiKeys.getValue("tipsh"));

                    delayMillis = 10;
                    // A zero tipsHeight alone does not force a new measurement; only the four
                    // image sizes are checked.
                    if (downloadWidth == 0 || downloadHeight == 0 || scannerWidth == 0 || scannerHeight == 0) {
                        delayMillis = 1100;
                    }
                } catch (Exception e) {
                    // Any exception, such as a value that is not a number, falls back to
                    // measuring.
                    delayMillis = 1100;
                }

                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        if (delayMillis == 1100) {
                            // The scanner area reuses the download view's size. All five values
                            // are saved so later visits can take the 10 ms path.
                            downloadWidth = downloadImage.getWidth();
                            downloadHeight = downloadImage.getHeight();
                            scannerWidth =  downloadWidth;
                            scannerHeight =  downloadHeight;
                            tipsHeight =  tipsText.getHeight();

                            PrefsHelper.ApiKeys.setValue("imgdownloadw", "" + downloadWidth);
                            PrefsHelper.ApiKeys.setValue("imgdownloadh", "" + downloadHeight);
                            PrefsHelper.ApiKeys.setValue("imgscannerw", "" + scannerWidth);
                            PrefsHelper.ApiKeys.setValue("imgscannerh", "" + scannerHeight);
                            PrefsHelper.ApiKeys.setValue("tipsh", "" + tipsHeight);
                        }

                        int imageHeight = AppGlobals.getProduct().image.getHeight();
                        int imageWidth = AppGlobals.getProduct().image.getWidth();

                        // fittedWidth is the image width when fitted to the area's height;
                        // fittedHeight is its height when fitted to the width. A 2000x1000 bitmap
                        // in a 1000x800 area gives fittedHeight = 500 < 800, so the tips text grows
                        // by (800 - 500) * 2 = 600. A 1000x2000 bitmap in the same area gives
                        // fittedHeight = 2000 and fittedWidth = 400, so each side filler is
                        // (1000 - 400) / 2 = 300 px wide.
                        float fittedWidth = (downloadHeight / (float) imageHeight * imageWidth);
                        float fittedHeight = (downloadWidth / (float) imageWidth * imageHeight);
                        // Only one adjustment is made: extra tips height when the image is
                        // relatively wider than the area, or else side fillers when it is taller.
                        if (fittedHeight < downloadHeight) {
                            // The int cast can round a small gap to 0. A 0.3 px gap gives 0.6 and
                            // then 0, so the static offset from an earlier run is used instead.
                            int offH = (int) ((downloadHeight - fittedHeight) * 2);
                            if (offH > 0) {
                                android.util.Log.e("", "setH/" + offH);
                                android.util.Log.e("", "tipsH/" + tipsHeight);
                                tipsText.setHeight(tipsHeight + offH);
                                savedHeightOffset = offH;
                            } else {
                                tipsText.setHeight(tipsHeight + savedHeightOffset);
                            }
                        } else if (fittedWidth < downloadWidth) {
                            // Here a 1.5 px gap gives 0.75 and then 0, which reuses
                            // savedWidthOffset. widthAdjusted is set only when a new positive
                            // width is computed.
                            int offW = (int) ((downloadWidth - fittedWidth) / 2);
                            if (offW > 0) {
                                android.util.Log.e("", "setW/" + offW);
                                downloadFilling1.setWidth(offW);
                                downloadFilling2.setWidth(offW);
                                sourceFilling1.setWidth(offW);
                                sourceFilling2.setWidth(offW);

                                widthAdjusted = true;
                                savedWidthOffset = offW;
                            } else {
                                downloadFilling1.setWidth(savedWidthOffset);
                                downloadFilling2.setWidth(savedWidthOffset);
                                sourceFilling1.setWidth(savedWidthOffset);
                                sourceFilling2.setWidth(savedWidthOffset);
                            }
                        }

                        // Redraws at step 1 with no offset now that the area sizes are final.
                        zoomStep = 1;
                        offset.x = 0F;
                        offset.y = 0F;
                        applyZoom(1F, 0F, 0F);
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Called once the progress bar passes 99. After 100 ms it hides the bar and grows the download
     * image from zero to full size over 500 ms.
     */
    private void animateDownloadImage() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                downloadImage.setVisibility(View.VISIBLE);
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(downloadImage, "scaleX", new float[]{0.0F, 1.0F});
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(downloadImage, "scaleY", new float[]{0.0F, 1.0F});
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(scaleXAnimator).with(scaleYAnimator);
                animatorSet.setDuration(500L);
                animatorSet.start();
            }
        }, 100);
    }

    /**
     * Called by the correspondence click just before resetZoom, which sets fresh matrices on both
     * views again.
     */
    private void clearImageMatrices() {
        downloadImage.setImageMatrix(null);
        sourceImage.setImageMatrix(null);
    }

    /**
     * Stretches the bitmap to the display width and to AppGlobals.getProduct().scaledHeight pixels high,
     * without keeping the aspect ratio. A 2000x1500 bitmap with a 1080 px display and a scale of
     * 800 gives 1080x800.
     */
    private Bitmap createScaledOriginal() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float displayWidth = metrics.widthPixels;
        // Reads originalBitmap, which applyZoom or applyInnerZoom must have filled first; the
        // correspondence click runs applyZoom before toggleInnerView reaches this method.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        float targetHeight = AppGlobals.getProduct().scaledHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(displayWidth / width, targetHeight / height);
        try {
            return Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
            // One more try once memory is freed; a second failure is thrown to the caller.
            System.gc();
            System.runFinalization();
            return Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, true);
        }
    }

    /**
     * Same stretch as createScaledOriginal, applied to scannedBitmap: display width by
     * AppGlobals.getProduct().scaledHeight, without keeping the aspect ratio, with one retry after
     * an OutOfMemoryError.
     */
    private Bitmap createScaledScanned() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float displayWidth = metrics.widthPixels;
        int width = scannedBitmap.getWidth();
        int height = scannedBitmap.getHeight();
        float targetHeight = AppGlobals.getProduct().scaledHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(displayWidth / width, targetHeight / height);
        try {
            return Bitmap.createBitmap(scannedBitmap, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError e) {
            // One more try once memory is freed; a second failure is thrown to the caller.
            System.gc();
            System.runFinalization();
            return Bitmap.createBitmap(scannedBitmap, 0, 0, width, height, matrix, true);
        }
    }

    /**
     * Animates the progress bar from 0 to 100 over 900 ms; any update above 99 starts
     * animateDownloadImage.
     */
    private void startProgress()
    {
        downloadLogoText.setText(getString(R.string.saveimage_loading));
        ValueAnimator progressBarAnimator = ValueAnimator.ofInt(new int[] { 0, 100 }).setDuration(900L);
        progressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation) {
                progressBar.setProgress(((Integer)animation.getAnimatedValue()).intValue());
                if (progressBar.getProgress() > 99) {
                    animateDownloadImage();
                }
            }
        });
        progressBarAnimator.start();
    }

    /**
     * Returns the main images, and the inner images if present, to step 1 with no offset.
     */
    private void resetZoom()
    {
        if (touchMode != TouchMode.ZOOM) {
            touchMode = TouchMode.DRAG;
        }
        zoomStep = 1;
        offset.x = 0F;
        offset.y = 0F;
        applyZoom(1.0F, 0.0F, 0.0F);
        applyInnerZoom(1.0F, 0.0F, 0.0F);
    }

    /**
     * innerView is inflated once and reused. innerOrgImage and innerScanImage stay null until
     * toggleInnerView first shows it, and applyInnerZoom checks for that.
     */
    private View innerView;
    private ImageView innerOrgImage;
    private ImageView innerScanImage;
    /**
     * Set by loadSettings when side fillers were added; applyZoom then fits to the stored area
     * sizes instead of the display.
     */
    boolean widthAdjusted = false;

    /**
     * In DRAG mode it hides the main content and adds the inner view to frameLayout; otherwise it
     * shows the main content and removes the inner view. Each branch returns early if the main
     * content is already in the wanted state, so the inner view is not added twice.
     */
    private void toggleInnerView() {
        if (touchMode == TouchMode.DRAG) {
            if (contentLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            if (innerView == null)  {
                innerView = inflater.inflate(R.layout.innear_view, null);
            }
            contentLayout.setVisibility(View.INVISIBLE);

            final TextView innerTitleText = innerView.findViewById(R.id.txtTitle);
            innerOrgImage = innerView.findViewById(R.id.innearView_imgOrg);
            innerScanImage = innerView.findViewById(R.id.innearView_imgScan);
            final Button changeButton = innerView.findViewById(R.id.innearView_btnChange);
            TextView aboutText = innerView.findViewById(R.id.txtAbout);

            innerTitleText.setText(getString(R.string.saveimage));
            changeButton.setText("");
            changeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_c_82x82));
            aboutText.setMovementMethod(ScrollingMovementMethod.getInstance());
            aboutText.setText(getString(R.string.overabout));
            // Both stretched copies are rebuilt each time the view is shown. The scanned one
            // starts hidden, so the stored image is seen first, matching the title set above.
            innerScanImage.setImageBitmap(createScaledScanned());
            innerScanImage.setVisibility(View.INVISIBLE);
            innerOrgImage.setImageBitmap(createScaledOriginal());
            innerOrgImage.setVisibility(View.VISIBLE);
            zoomStep = 1;
            offset.x = 0F;
            offset.y = 0F;
            applyInnerZoom(zoomStep, offset.x, offset.y);

            // The two inner touch listeners repeat the main gesture rules but call applyInnerZoom.
            // They share zoomStep, offset and the drag state with the main listeners.
            innerScanImage.setOnTouchListener(new View.OnTouchListener()
            {              @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = 0xFF & event.getAction();
                switch (action)  {
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        touchStart.set(event.getX() - offset.x, event.getY() - offset.y);
                        savedOrgMatrix.set(matrixOrg);
                        savedScanMatrix.set(matrixScan);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if ((moveCount == 10) && (!dragging)) {
                            dragging = true;
                        }

                        if (dragging)  {
                            applyInnerZoom(zoomStep, event.getX() - touchStart.x, event.getY() - touchStart.y);
                            matrixOrg.set(savedOrgMatrix);
                            matrixScan.set(savedScanMatrix);
                        } else {
                            moveCount += 1;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!dragging)  {
                            if (zoomStep == 3) {
                                zoomingIn = false;
                                zoomStep = 1;
                                offset.x = 0F;
                                offset.y = 0F;
                                applyInnerZoom(zoomStep, offset.x, offset.y);
                                moveCount = 0;
                                return true;
                            } else {
                                if (zoomStep == 1) {
                                    zoomingIn = true;
                                    zoomStep += 1;
                                } else if (!zoomingIn) {
                                    zoomStep -= 1;
                                } else {
                                    zoomStep += 1;
                                }
                                offset.x -= event.getX();
                                offset.y -= event.getY();
                            }
                        } else {
                            offset.x = event.getX() - touchStart.x;
                            offset.y = event.getY() - touchStart.y;
                            matrixOrg.set(savedOrgMatrix);
                            matrixScan.set(savedScanMatrix);
                        }
                        applyInnerZoom(zoomStep, offset.x, offset.y);
                        moveCount = 0;
                    default:
                        break;
                }
                return true;
            }
            });

            innerOrgImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = 0xFF & event.getAction();
                    switch (action)  {
                        case MotionEvent.ACTION_DOWN:
                            dragging = false;
                            touchStart.set(event.getX() - offset.x, event.getY() - offset.y);
                            savedOrgMatrix.set(matrixOrg);
                            savedScanMatrix.set(matrixScan);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if ((moveCount == 10) && (!dragging)) {
                                dragging = true;
                            }

                            if (dragging)  {
                                applyInnerZoom(zoomStep, event.getX() - touchStart.x, event.getY() - touchStart.y);
                                matrixOrg.set(savedOrgMatrix);
                                matrixScan.set(savedScanMatrix);
                            } else {
                                moveCount += 1;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (!dragging) {
                                if (zoomStep == 3) {
                                    zoomingIn = false;
                                    zoomStep = 1;
                                    offset.x = 0F;
                                    offset.y = 0F;
                                    applyInnerZoom(zoomStep, offset.x, offset.y);
                                    moveCount = 0;
                                    return true;
                                } else {
                                    if (zoomStep == 1) {
                                        zoomingIn = true;
                                        zoomStep += 1;
                                    } else if (!zoomingIn) {
                                        zoomStep -= 1;
                                    } else {
                                        zoomStep += 1;
                                    }
                                    offset.x -= event.getX();
                                    offset.y -= event.getY();
                                }
                            } else {
                                offset.x = event.getX() - touchStart.x;
                                offset.y = event.getY() - touchStart.y;
                                matrixOrg.set(savedOrgMatrix);
                                matrixScan.set(savedScanMatrix);
                            }
                            applyInnerZoom(zoomStep, offset.x, offset.y);
                            moveCount = 0;
                            break;

                        default:
                            break;
                    }
                    return true;
                }
            });

            // Swaps which inner image is visible and sets the title to match, using isShown on the
            // stored image to tell the current state.
            changeButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           if (innerOrgImage.isShown()) {
                               innerOrgImage.setVisibility(View.INVISIBLE);
                               innerScanImage.setVisibility(View.VISIBLE);
                               innerTitleText.setText(getString(R.string.phoneimage));
                           } else {
                               innerOrgImage.setVisibility(View.VISIBLE);
                               innerScanImage.setVisibility(View.INVISIBLE);
                               innerTitleText.setText(getString(R.string.saveimage));
                           }
                       }
                   });

            // Added as the last child, so the inner view is drawn over the frame's other children.
            frameLayout.addView(innerView);
        } else {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            contentLayout.setVisibility(View.VISIBLE);
            if (innerView != null) {
                // Removing it keeps the object in innerView for reuse on the next switch.
                frameLayout.removeView(innerView);
            }
        }
    }

    /**
     * Starts the progress sequence through runOnUiThread; initViews calls it from onCreate on the
     * UI thread, where it runs at once.
     */
    private void startLoadingAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.startProgress();
            }
        });
    }

    /**
     * Builds a three-frame animation from AppGlobals.lastBitmap: the plain picture for 500 ms, a
     * copy with a red outline around cropRect for 300 ms, and that copy with everything outside
     * cropRect painted black for 200 ms. playFrames then waits for the last frame.
     */
    private void startPhotoAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                photoLogoText.setVisibility(View.VISIBLE);
                photoLogoText.setText(getString(R.string.phoneimage_doing));

                frameAnimation = new AnimationDrawable();
                frameAnimation.addFrame(new BitmapDrawableWrapper(AppGlobals.lastBitmap), 500);
                Bitmap outlinedBitmap = Bitmap.createBitmap(AppGlobals.lastBitmap.getWidth(), AppGlobals.lastBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas outlineCanvas = new Canvas(outlinedBitmap);
                Paint outlinePaint = new Paint();
                // The stroke is 1/150 of the bitmap width and at least 1 px: a 3000 px width gives
                // 20, and a 100 px width gives 0, which is raised to 1.
                outlinePaint.setStrokeWidth(Math.max(1, AppGlobals.lastBitmap.getWidth() / 150));
                outlinePaint.setColor(Color.RED);
                outlineCanvas.drawBitmap(AppGlobals.lastBitmap, 0.0F, 0.0F, outlinePaint);
                // The four lines trace the top, right, bottom and left edges of cropRect, read as
                // x, y, width and height.
                outlineCanvas.drawLine(AppGlobals.cropRect[0], AppGlobals.cropRect[1], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], outlinePaint);
                outlineCanvas.drawLine(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], outlinePaint);
                outlineCanvas.drawLine(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], outlinePaint);
                outlineCanvas.drawLine(AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0], AppGlobals.cropRect[1], outlinePaint);
                frameAnimation.addFrame(new BitmapDrawableWrapper(outlinedBitmap), 300);
                Bitmap maskedBitmap = Bitmap.createBitmap(outlinedBitmap.getWidth(), outlinedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas maskCanvas = new Canvas(maskedBitmap);
                Paint maskPaint = new Paint();
                // The four rectangles below cover the left, top, bottom and right of the crop area.
                maskPaint.setColor(Color.BLACK);
                maskCanvas.drawBitmap(outlinedBitmap, 0.0F, 0.0F, maskPaint);
                maskCanvas.drawRect(0.0F, 0.0F, AppGlobals.cropRect[0], maskedBitmap.getHeight(), maskPaint);
                maskCanvas.drawRect(AppGlobals.cropRect[0], 0.0F, AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], maskPaint);
                maskCanvas.drawRect(AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], maskedBitmap.getHeight(), maskPaint);
                maskCanvas.drawRect(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], 0.0F, maskedBitmap.getWidth(), maskedBitmap.getHeight(), maskPaint);
                frameAnimation.addFrame(new BitmapDrawableWrapper(maskedBitmap), 200);
                sourceAnimImage.setImageDrawable(frameAnimation);
                frameAnimation.start();
                playFrames(frameAnimation);
            }
        });
    }

    /**
     * Only logs and requests a garbage collection; it releases no references itself.
     */
    void releaseMemory() {
        System.out.println("記憶體釋放");
        System.gc();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The chosen language is stored as an index into AppGlobals.supportedLocales, 0 by
        // default, so a stored id outside that array would throw here. Wrapping before
        // super.attachBaseContext makes this activity's resources use that locale.
        SharedPreferences languageSharedPreference = newBase.getSharedPreferences("language_choice", MODE_PRIVATE);
        int languageIndex = languageSharedPreference.getInt("id", 0);
        Context localizedContext = LocaleContextWrapper.wrap(newBase, AppGlobals.supportedLocales[languageIndex]);
        super.attachBaseContext(localizedContext);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1 with RESULT_OK, the new scanned bitmap replaces the current one
        // and the zoom resets.
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // The result Intent is not read; the new bitmap is taken from
                // AppGlobals.getScannedPicture().
                Bitmap bitmap = AppGlobals.getScannedPicture().bitmap;
                MainActivity.this.sourceImage.setImageBitmap(bitmap);
                scannedBitmap = bitmap;
                resetZoom();
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_layout);
        context = this;
        // Without AppGlobals.initialized, the screen only hands over to InitialLogoActivity.
        if (AppGlobals.initialized) {
            EventLogger.log("hook", context);
            initViews();
            // Until infoConfirmed is set, the bottom bar and red line stay hidden and the question
            // snackbar appears. It appears after 10 ms, or after 3000 ms when the loading sequence
            // is playing, so that it comes once that sequence ends.
            if (!AppGlobals.infoConfirmed) {
                bottomLayout.setVisibility(View.INVISIBLE);
                redLine.setVisibility(View.INVISIBLE);

                int timeout = 10;
                if (AppGlobals.isProcessing) {
                    timeout = 3000;
                }

                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        if (isActive) {
                            showQuestion(getString(R.string.question_compare));
                        }
                    }
                }, timeout);
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(this, InitialLogoActivity.class);
            startActivity(intent);
            // Calling finish() inside onCreate makes the platform skip onStart and onResume, so
            // resetState and loadSettings do not run for this instance, whose views were never
            // looked up.
            finish();
        }
    }

    protected void onDestroy()
    {
        if (questionSnackbar != null) {
            if (questionSnackbar.isShown()) {
                questionSnackbar.dismiss();
            }
            questionSnackbar = null;
        }
        if (warningSnackbar != null) {
            if (warningSnackbar.isShown()) {
                warningSnackbar.dismiss();
            }
            warningSnackbar = null;

        }
        isActive = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the scanned picture and returns to TouchActivity. It consumes the key so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobals.setScannedPicture(null);
            Intent intent = new Intent();
            intent.setClass(this, TouchActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onResume()
    {
        super.onResume();
        // resetState draws the images right away, and loadSettings redraws them once the view
        // sizes are known. Both read the stored bitmaps, so AppGlobals.getProduct() and
        // getScannedPicture() must be set before the activity resumes.
        resetState();
        this.loadSettings();
    }

    /**
     * Declared here but set up in initViews, which fills it from the product's button image and
     * places it from the AppGlobals position.
     */
    DragFloatActionButton floatButton;
}
