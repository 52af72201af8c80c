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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

/**
 * Shows the downloaded image beside the scanned one, with tap-to-zoom and drag. It also offers a
 * full-screen inner view for one image at a time, and the question and warning prompts that lead
 * to other screens.
 */
public class MainActivity extends Activity {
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
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private Matrix matrixOrg = new Matrix();
    private Matrix matrixScan = new Matrix();
    private Matrix savedOrgMatrix = new Matrix();
    private Matrix savedScanMatrix = new Matrix();
    private PointF touchStart = new PointF();
    private TouchMode touchMode;
    private int zoomStep = 1;
    private PointF offset = new PointF();
    private boolean zoomingIn = true;
    private boolean dragging = false;
    private int moveCount = 0;
    private boolean zoomMode = false;

    // A short tap cycles through the zoom steps; after ten move events the touch becomes a drag.
    View.OnTouchListener scanTouchListener = new View.OnTouchListener()
    {              @Override
        public boolean onTouch(View paramView, MotionEvent paramMotionEvent)  {
            // Masking with 0xFF drops the pointer index bits. Second-finger events then land in
            // default and are ignored.
            int action = 0xFF & paramMotionEvent.getAction();
            switch (action)  {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    System.out.println(new StringBuilder().append("Action DOWN x:" + paramMotionEvent.getX() + "y:" + paramMotionEvent.getY()).toString());
                    // touchStart is the press point minus the current offset. During a drag, the
                    // event position minus touchStart is then the new total offset, not just the
                    // movement since the press.
                    touchStart.set(paramMotionEvent.getX() - offset.x, paramMotionEvent.getY() - offset.y);
                    savedOrgMatrix.set(matrixScan);
                    savedScanMatrix.set(matrixScan);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The first ten move events only count up; from the eleventh the gesture
                    // becomes a drag. This keeps small finger movement during a tap from panning
                    // the image.
                    if ((moveCount == 10) && (!dragging)) {
                       dragging = true;
                    }

                    if (dragging)  {
                        float tempX = paramMotionEvent.getX() - touchStart.x;
                        float tempY = paramMotionEvent.getY() - touchStart.y;
                        applyZoom(zoomStep, tempX, tempY);
                        // Resets the matrix fields to the snapshot taken on press, so each move
                        // starts from the same base.
                        matrixOrg.set(savedOrgMatrix);
                        matrixScan.set(savedScanMatrix);
                    } else {
                        moveCount += 1;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!dragging)  {
                        // Taps cycle the zoom through 1, 2, 3 and then back to 1 with the offset
                        // cleared.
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
                            // Subtracting the tap position shifts the image toward the tapped
                            // point; applyZoom then clamps the result into range.
                            float tempX = offset.x - (paramMotionEvent.getX() - 0F) * 1;
                            float tempY = offset.y - (paramMotionEvent.getY() - 0F) * 1;
                            offset.x = tempX;
                            offset.y = tempY;
                        }
                    } else {
                        // A drag commits the finger's total displacement as the new offset.
                        offset.x = paramMotionEvent.getX() - touchStart.x;
                        offset.y = paramMotionEvent.getY() - touchStart.y;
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
     * Same gesture rules as scanTouchListener, but for the downloaded image. applyZoom always
     * redraws both images, so panning or zooming either one moves the pair together.
     */
    View.OnTouchListener orgTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
            int action = 0xFF & paramMotionEvent.getAction();
            switch (action)  {
                case MotionEvent.ACTION_DOWN:
                    dragging = false;
                    touchStart.set(paramMotionEvent.getX() - offset.x, paramMotionEvent.getY() - offset.y);
                    savedOrgMatrix.set(matrixOrg);
                    savedScanMatrix.set(matrixScan);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if ((moveCount == 10) && (!dragging)) {
                        dragging = true;
                    }

                    if (dragging)  {
                        float tempX = paramMotionEvent.getX() - touchStart.x;
                        float tempY = paramMotionEvent.getY() - touchStart.y;
                        applyZoom(zoomStep, tempX, tempY);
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
                            float tempX = offset.x - (paramMotionEvent.getX() - 0F) * 1;
                            float tempY = offset.y - (paramMotionEvent.getY() - 0F) * 1;
                            offset.x = tempX;
                            offset.y = tempY;
                        }
                    } else {
                        offset.x = paramMotionEvent.getX() - touchStart.x;
                        offset.y = paramMotionEvent.getY() - touchStart.y;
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
        public void onClick(View paramView) {
            // Clearing animateProductButton stops initViews from restarting the product button
            // animation when this screen is shown again.
            AppGlobals.animateProductButton = false;
            productButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.product_ca_120x120_cn));
            Intent localIntent = new Intent();
            localIntent.setClass(MainActivity.this, ProductActivity.class);
            MainActivity.this.startActivity(localIntent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener scannerClickListener = new View.OnClickListener()
    {
        public void onClick(View paramView) {
            AppGlobals.setScannedPicture(null);
            Intent localIntent = new Intent();
            localIntent.setClass(MainActivity.this, TouchActivity.class);
            MainActivity.this.startActivity(localIntent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener settingClickListener = new View.OnClickListener()
    {
        public void onClick(View paramView) {
            AppGlobals.setDebugMode(false);
            AppGlobals.activityClass = MainActivity.class;
            Intent localIntent = new Intent();
            localIntent.setClass(MainActivity.this, SettingActivity.class);
            MainActivity.this.startActivity(localIntent);
            MainActivity.this.finish();
        }
    };

    private View.OnClickListener correspondenceClickListener = new View.OnClickListener()
    {
        // Switches between the side-by-side layout and the full-screen inner view. With zoomMode
        // false the mode becomes DRAG and toggleInnerView shows the inner view; with it true, ZOOM
        // hides the inner view again.
        public void onClick(View paramView) {
            TouchMode localTouchMode;
            boolean m = true;
            if (zoomMode) {
                correspondenceButton.setBackgroundResource(R.drawable.chang_ca_120x120_cn);
                zoomStep = 1;
                offset.x = 0F;
                offset.y = 0F;
                // Resetting to level 1 before the switch means the view that comes back starts
                // unzoomed.
                applyZoom(1.0F, 0.0F, 0.0F);
                AppGlobals.applyMatrix(null);
                localTouchMode = TouchMode.ZOOM;
            } else {
                correspondenceButton.setBackgroundResource(R.drawable.chang_ca_120x120_cn);
                zoomStep = 1;
                offset.x = 0F;
                offset.y = 0F;
                applyZoom(1.0F, 0.0F, 0.0F);
                applyInnerZoom(1.0F, 0.0F, 0.0F);
                AppGlobals.applyMatrix(null);
                localTouchMode = TouchMode.DRAG;
            }
            touchMode = localTouchMode;
            // The matrices are cleared and then rebuilt at level 1 by resetZoom before
            // toggleInnerView reads touchMode.
            clearImageMatrices();
            resetZoom();
            toggleInnerView();
            // m stays true unless zoomMode was true, so this inverts the flag.
            if (zoomMode) {
                m = false;
            }
            zoomMode = m;
        }
    };

    private View.OnTouchListener scannerTouchListener = new View.OnTouchListener()
    {
        // Action 0 is press and 1 is release. Returning false leaves the event to the click
        // listener. The pressed image is swapped back 200 ms after release.
        public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
            if (paramMotionEvent.getAction() == 0) {
                scannerButton.setBackgroundResource(R.drawable.back_ca_120x120_cn);
                return false;
            }
            if (paramMotionEvent.getAction() == 1) {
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
        public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
            if (paramMotionEvent.getAction() == 0) {
                settingButton.setBackgroundResource(R.drawable.esystem_sa_400x240_cn);
                return false;
            }
            if (paramMotionEvent.getAction() == 1) {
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

    Snackbar questionSnackbar = null;
    Snackbar warningSnackbar = null;
    boolean isActive = true;

    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM;
    }

    private void applyZoom(float level, float offsetX, float offsetY) {
        matrixOrg = new Matrix();
        matrixScan = new Matrix();

        originalBitmap = AppGlobals.getProduct().image;
        scannedBitmap = AppGlobals.getScannedPicture().bitmap;
        int i = originalBitmap.getHeight();
        int j = originalBitmap.getWidth();
        int k = scannedBitmap.getHeight();
        int m = scannedBitmap.getWidth();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int n = displayMetrics.heightPixels;
        int i1 = displayMetrics.widthPixels;
        int scanAreaHeight;
        int scanAreaWidth;
        // Once loadSettings has padded the sides, the measured view sizes replace the display
        // size, so the fit matches the narrowed image area.
        if (widthAdjusted) {
            n = downloadHeight;
            i1 = downloadWidth;
            scanAreaHeight = scannerHeight;
            scanAreaWidth = scannerWidth;
        } else {
            scanAreaWidth = i1;
            scanAreaHeight = n;
        }

        // The smaller of the width and height ratios keeps the whole bitmap visible at level 1. A
        // 2000x1000 bitmap in a 1000x800 area gives min(0.5, 0.8) = 0.5 at level 1 and 1.0 at
        // level 2.
        float f1 = Math.min(i1 / (float) j * level, n / (float) i * level);
        float f2 = Math.min((float) scanAreaWidth / m * level, (float) scanAreaHeight / k * level);
        // f3 and f4 multiply by level a second time, on top of the level already in f1, so they
        // grow with the square of the level. They feed only the edge clamps below.
        float f3 = j * f1 * level;
        float f4 = i * f1 * level;
        matrixOrg.postScale(f1, f1);
        matrixScan.postScale(f2, f2);

        // Keep the image edges inside the view.
        if (offsetX > 0.0F) {
            offsetX = 0.0F;
            System.out.println("左方超出邊界!");
        }
        if (offsetY > 0.0F) {
            offsetY = 0.0F;
            System.out.println("上方超出邊界!");
        }
        // The right edge is clamped through f3 * (1 / level - 1). That is zero at level 1, so any
        // negative offset there snaps back to 0. At level 2, with a 1000 px bitmap and f1 = 2.16,
        // f3 = 4320 and the limit is (2160 - 4320) / 2 = -1080, so offsetX stays at or above
        // -1080.
        if (f3 / level - f3 > offsetX * level) {
            offsetX = (f3 / level - f3) / level;
            System.out.println("右方超出邊界!");
        }
        // Same bound for the bottom edge, using the scaled height f4.
        if (f4 / level - f4 > offsetY * level) {
            offsetY = (f4 / level - f4) / level;
            System.out.println("下方超出邊界!");
        }

        // The clamped values are stored back, so the next touch measures from where the image
        // actually sits.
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
     * Polls every 100 ms until the frame animation reaches its last frame. It then swaps the
     * animated view for sourceImage and zooms that image from the crop rectangle out to full size.
     */
    private void playFrames(final AnimationDrawable frameAnimation) {
        new Handler().postDelayed(new Runnable()
        {
            public void run() {
                // Until the last frame is current, this method reschedules itself.
                if (frameAnimation.getCurrent() != frameAnimation.getFrame(-1 + frameAnimation.getNumberOfFrames())){
                    MainActivity.this.playFrames(frameAnimation);
                } else {
                    MainActivity.this.frameAnimation.stop();
                    MainActivity.this.sourceAnimImage.setVisibility(View.GONE);
                    MainActivity.this.sourceImage.setVisibility(View.VISIBLE);
                    // cropRect holds x, y, width and height in lastBitmap pixels. The start scale
                    // is crop size over bitmap size. The start translation is the distance from
                    // the bitmap centre to the crop centre, converted to view pixels. With a 1000
                    // px bitmap, crop x 100, width 400 and a 500 px view, scaleX starts at 0.4 and
                    // translationX at (300 - 500) * 0.5 = -100.
                    float scaleFrom = (float) AppGlobals.cropRect[2] / AppGlobals.lastBitmap.getWidth();
                    float scaleY = (float) AppGlobals.cropRect[3] / AppGlobals.lastBitmap.getHeight();
                    float tranX = (AppGlobals.cropRect[0] + AppGlobals.cropRect[2] / 2.0F - AppGlobals.lastBitmap.getWidth() / 2.0F) * ((float) MainActivity.this.sourceAnimImage.getWidth() / AppGlobals.lastBitmap.getWidth());
                    float tranY = (AppGlobals.cropRect[1] + AppGlobals.cropRect[3] / 2.0F - AppGlobals.lastBitmap.getHeight() / 2.0F) * ((float) MainActivity.this.sourceAnimImage.getHeight() / AppGlobals.lastBitmap.getHeight());
                    ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "scaleX", new float[] { scaleFrom, 1.0F });
                    ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "scaleY", new float[] { scaleY, 1.0F });
                    ObjectAnimator localObjectAnimator3 = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "translationX", new float[] { tranX, 0.0F });
                    ObjectAnimator localObjectAnimator4 = ObjectAnimator.ofFloat(MainActivity.this.sourceImage, "translationY", new float[] { tranY, 0.0F });
                    AnimatorSet localAnimatorSet = new AnimatorSet();
                    localAnimatorSet.play(localObjectAnimator1).with(localObjectAnimator2).with(localObjectAnimator3).with(localObjectAnimator4);
                    localAnimatorSet.setDuration(500L);
                    localAnimatorSet.start();
                }
            }
        }, 100);
    }

    /**
     * Builds the compare question. Yes goes to ProductActivity. No dismisses the question and
     * shows the warning through DismissClickListener. Any question already present is dropped
     * first, so only one exists at a time.
     */
    private void showQuestion(final String paramString)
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
        View localView = questionSnackbar.getView();
        // Transparent background, so only the inflated layout shows. That layout is added at index
        // 0, ahead of the built-in text view.
        localView.setBackgroundColor(Color.parseColor("#00000000"));
        TextView localTextView2 = (TextView)localView.findViewById(R.id.snackbar_text);
        // Unit 1 is density-independent pixels.
        localTextView2.setTextSize(1, 18);
        ((Snackbar.SnackbarLayout)localView).addView(LayoutInflater.from(localView.getContext()).inflate(R.layout.snackbar_addview, null), 0);
        TextView localTextView1 = (TextView)localView.findViewById(R.id.tv_text);
        localTextView1.setText(paramString);

        Button localButton0 = (Button)localView.findViewById(R.id.btn_no);
        localButton0.setOnClickListener(new DismissClickListener(this, paramString));

        Button localButton1 = (Button)localView.findViewById(R.id.btn_yes);
        localButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                if (questionSnackbar != null) {
                    if (questionSnackbar.isShown()) {
                        questionSnackbar.dismiss();
                    }
                    questionSnackbar = null;
                }

                // Clearing isProcessing makes initViews skip the loading sequence on later visits.
                AppGlobals.isProcessing = false;
                Intent localIntent = new Intent();
                localIntent.setClass(MainActivity.this, ProductActivity.class);
                MainActivity.this.startActivity(localIntent);
                MainActivity.this.finish();
                MainActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        });
        questionSnackbar.show();
    }

    /**
     * Called from onResume. Setting ZOOM first keeps resetZoom from switching the mode to DRAG.
     * releaseMemory only asks the runtime for a collection.
     */
    private void resetState() {
        touchMode = TouchMode.ZOOM;
        resetZoom();
        releaseMemory();
    }

    /**
     * Same fit and clamping as applyZoom, for the inner view's pair, always against the full
     * display size. Does nothing until toggleInnerView has created innerOrgImage. The local
     * matrices shadow the fields, so matrixOrg and matrixScan keep what applyZoom last set.
     */
    private void applyInnerZoom(float level, float offsetX, float offsetY) {
        if (innerOrgImage == null) {
            return;
        }
        Matrix matrixOrg = new Matrix();
        Matrix matrixScan = new Matrix();

        originalBitmap = AppGlobals.getProduct().image;
        scannedBitmap = AppGlobals.getScannedPicture().bitmap;
        int i = originalBitmap.getHeight();
        int j = originalBitmap.getWidth();
        int k = scannedBitmap.getHeight();
        int m = scannedBitmap.getWidth();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float n = displayMetrics.heightPixels;
        float i1 = displayMetrics.widthPixels;

        // n and i1 are floats here, so these divisions are not truncated.
        float f1 = Math.min(i1 / j * level, n / i * level);
        float f2 = Math.min(i1 / m * level, n / k * level);
        float f3 = j * f1 * level;
        float f4 = i * f1 * level;
        matrixOrg.postScale(f1, f1);
        matrixScan.postScale(f2, f2);

        if (offsetX > 0.0F) {
            offsetX = 0.0F;
            System.out.println("左方超出邊界!");
        }
        if (offsetY > 0.0F) {
            offsetY = 0.0F;
            System.out.println("上方超出邊界!");
        }
        if (f3 / level - f3 > offsetX * level) {
            offsetX = (f3 / level - f3) / level;
            System.out.println("右方超出邊界!");
        }
        if (f4 / level - f4 > offsetY * level) {
            offsetY = (f4 / level - f4) / level;
            System.out.println("下方超出邊界!");
        }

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
     * Shown after the user declines the question. No returns to the question with the same text;
     * Yes goes back to TouchActivity.
     */
    final void showWarning(final String paramString)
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
        View localView = warningSnackbar.getView();
        localView.setBackgroundColor(Color.parseColor("#00000000"));
        TextView localTextView2 = (TextView)localView.findViewById(R.id.snackbar_text);
        localTextView2.setTextSize(1, 18);
        ((Snackbar.SnackbarLayout)localView).addView(LayoutInflater.from(localView.getContext()).inflate(R.layout.snackbar_addview_warning, null), 0);
        TextView localTextView1 = (TextView)localView.findViewById(R.id.tv_text);

        Button localButton0 = (Button)localView.findViewById(R.id.btn_no);
        localButton0.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }
                MainActivity.this.showQuestion(paramString);
            }
        });

        Button localButton1 = (Button)localView.findViewById(R.id.btn_yes);
        localButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                if (warningSnackbar != null) {
                    if (warningSnackbar.isShown()) {
                        warningSnackbar.dismiss();
                    }
                    warningSnackbar = null;
                }
                Intent localIntent = new Intent();
                localIntent.setClass(MainActivity.this, TouchActivity.class);
                MainActivity.this.startActivity(localIntent);
                MainActivity.this.finish();
            }
        });
        warningSnackbar.show();
    }

    private void initViews() {
        context = this;
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();
        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        frameLayout = (FrameLayout)findViewById(R.id.myFramelayout);
        contentLayout = (LinearLayout)findViewById(R.id.myLayout);
        downloadLogoText = (TextView)findViewById(R.id.txtDownloadLogo);
        photoLogoText = (TextView)findViewById(R.id.txtPhotographLogo);
        downloadImage = (ImageView)findViewById(R.id.imgDownload);
        sourceImage = (ImageView)findViewById(R.id.imgSource);
        downloadFilling1 = (TextView) findViewById(R.id.imgDownloadfilling);
        downloadFilling2 = (TextView) findViewById(R.id.imgDownloadfilling2);
        sourceFilling1 = (TextView) findViewById(R.id.imgSourcefilling);
        sourceFilling2 = (TextView) findViewById(R.id.imgSourcefilling2);
        downloadAnimImage = (ImageView)findViewById(R.id.imgDownloadAnimate);
        downloadAnimImage.setImageResource(R.mipmap.ic_launcher);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setProgress(0);
        sourceAnimImage = (ImageView)findViewById(R.id.imgSourceAnimate);
        // While processing, the screen plays a timed sequence. The progress bar fills over 900 ms,
        // the download caption changes at 1400 ms, the crop animation starts at 1500 ms and the
        // photo caption changes at 3000 ms. onCreate delays the question by 3000 ms to match.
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

        productButton = (ImageButton)findViewById(R.id.btnProduct);
        correspondenceButton = (ImageButton)findViewById(R.id.btnCorrespondence);
        scannerButton = (ImageButton)findViewById(R.id.btnScanner);
        settingButton = (ImageButton)findViewById(R.id.btnSetting);
        LinearLayout productLayout = (LinearLayout)findViewById(R.id.linProduct);
        LinearLayout scannerLayout = (LinearLayout)findViewById(R.id.linScanner);
        enterpriseNameImage = (ImageView)findViewById(R.id.imgEnterpriseName);
        titleText = (TextView)findViewById(R.id.txtTitle);
        tipsText = (TextView)findViewById(R.id.txtTips);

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

        if (AppGlobals.getProduct().image1 != null) {
            enterpriseNameImage.setImageBitmap(AppGlobals.getProduct().image1);
            enterpriseNameImage.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
        } else {
            enterpriseNameImage.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(AppGlobals.getProduct().enterpriseName);
        }

        bottomLayout = (LinearLayout)findViewById(R.id.linearLayoutBotton);
        redLine = (TextView) findViewById(R.id.red_line);
        LinearLayout titleLayout = (LinearLayout)findViewById(R.id.LinearLayoutTitle);
        floatButton = (DragFloatActionButton)findViewById(R.id.img_btn);
        floatButton.setImageBitmap(AppGlobals.getProduct().lab05BtnImg);
        // The float button appears only when there is both a link and an image; floatUrl must not
        // be null for this check.
        if ((!AppGlobals.getProduct().webUrl.equals("")) && (AppGlobals.getProduct().lab05BtnImg != null)) {
            floatButton.setVisibility(View.VISIBLE);
        }
        floatButton.setX(AppGlobals.floatButtonX);
        floatButton.setY(AppGlobals.floatButtonY);
        floatButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View paramView)
            {
                Intent localIntent = new Intent();
                localIntent.setClass(MainActivity.this, CompanyWebActivity.class);
                MainActivity.this.startActivity(localIntent);
                MainActivity.this.finish();
                MainActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
    }

    int downloadWidth = 0;
    int downloadHeight = 0;
    int scannerWidth = 0;
    int scannerHeight = 0;
    int tipsHeight = 0;
    int delayMillis = 1100;

    /**
     * View sizes are cached in PrefsHelper.ApiKeys. If all four image sizes parse and are
     * non-zero, the layout work runs after 10 ms. Otherwise it waits 1100 ms for the views to be
     * laid out, measures them and stores the result. delayMillis doubles as the flag for the
     * measuring path, so 1100 must be used only for that case.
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
                    if (downloadWidth == 0 || downloadHeight == 0 || scannerWidth == 0 || scannerHeight == 0) {
                        delayMillis = 1100;
                    }
                } catch (Exception e) {
                    delayMillis = 1100;
                }

                new Handler().postDelayed(new Runnable()
                {
                    public void run() {
                        if (delayMillis == 1100) {
                            downloadWidth = downloadImage.getWidth();
                            downloadHeight = downloadImage.getHeight();
                            // Both image areas are taken to be the size of downloadImage.
                            scannerWidth =  downloadWidth;
                            scannerHeight =  downloadHeight;
                            tipsHeight =  tipsText.getHeight();

                            PrefsHelper.ApiKeys.setValue("imgdownloadw", "" + downloadWidth);
                            PrefsHelper.ApiKeys.setValue("imgdownloadh", "" + downloadHeight);
                            PrefsHelper.ApiKeys.setValue("imgscannerw", "" + scannerWidth);
                            PrefsHelper.ApiKeys.setValue("imgscannerh", "" + scannerHeight);
                            PrefsHelper.ApiKeys.setValue("tipsh", "" + tipsHeight);
                        }

                        int i = AppGlobals.getProduct().image.getHeight();
                        int j = AppGlobals.getProduct().image.getWidth();

                        // mh is the image width when fitted to the area's height; mw is its height
                        // when fitted to the width. A 2000x1000 bitmap in a 1000x800 area gives mw
                        // = 500 < 800, so the tips text grows by (800 - 500) * 2 = 600. A
                        // 1000x2000 bitmap in the same area gives mw = 2000 and mh = 400, so each
                        // side filler is (1000 - 400) / 2 = 300 px wide.
                        float mh = (downloadHeight / (float) i * j);
                        float mw = (downloadWidth / (float) j * i);
                        if (mw < downloadHeight) {
                            int offH = (int) ((downloadHeight - mw) * 2);
                            if (offH > 0) {
                                android.util.Log.e("", "setH/" + offH);
                                android.util.Log.e("", "tipsH/" + tipsHeight);
                                tipsText.setHeight(tipsHeight + offH);
                                // The offsets are static, so the value from a run where the gap
                                // was positive is reused when a later run truncates the gap to 0.
                                savedHeightOffset = offH;
                            } else {
                                tipsText.setHeight(tipsHeight + savedHeightOffset);
                            }
                        } else if (mh < downloadWidth) {
                            int offW = (int) ((downloadWidth - mh) / 2);
                            if (offW > 0) {
                                android.util.Log.e("", "setW/" + offW);
                                downloadFilling1.setWidth(offW);
                                downloadFilling2.setWidth(offW);
                                sourceFilling1.setWidth(offW);
                                sourceFilling2.setWidth(offW);

                                // From here on applyZoom fits against the measured sizes instead
                                // of the display.
                                widthAdjusted = true;
                                savedWidthOffset = offW;
                            } else {
                                downloadFilling1.setWidth(savedWidthOffset);
                                downloadFilling2.setWidth(savedWidthOffset);
                                sourceFilling1.setWidth(savedWidthOffset);
                                sourceFilling2.setWidth(savedWidthOffset);
                            }
                        }

                        // Redraw at level 1 once the sizes are final.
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
     * Grows the download image from zero to full size over 500 ms, starting 100 ms after the call.
     */
    private void animateDownloadImage() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
                downloadImage.setVisibility(View.VISIBLE);
                ObjectAnimator localObjectAnimator1 = ObjectAnimator.ofFloat(downloadImage, "scaleX", new float[]{0.0F, 1.0F});
                ObjectAnimator localObjectAnimator2 = ObjectAnimator.ofFloat(downloadImage, "scaleY", new float[]{0.0F, 1.0F});
                AnimatorSet localAnimatorSet = new AnimatorSet();
                localAnimatorSet.play(localObjectAnimator1).with(localObjectAnimator2);
                localAnimatorSet.setDuration(500L);
                localAnimatorSet.start();
            }
        }, 100);
    }

    private void clearImageMatrices() {
        downloadImage.setImageMatrix(null);
        sourceImage.setImageMatrix(null);
    }

    /**
     * Stretches the bitmap to the display width and to AppGlobals.getProduct().scale pixels high,
     * without keeping the aspect ratio. A 2000x1500 bitmap with a 1080 px display and a scale of
     * 800 gives 1080x800.
     */
    private Bitmap createScaledOriginal() {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        float f1 = localDisplayMetrics.widthPixels;
        int i = originalBitmap.getWidth();
        int j = originalBitmap.getHeight();
        float f2 = AppGlobals.getProduct().scaledHeight;
        Matrix localMatrix = new Matrix();
        localMatrix.postScale(f1 / i, f2 / j);
        try {
            return Bitmap.createBitmap(originalBitmap, 0, 0, i, j, localMatrix, true);
        } catch (OutOfMemoryError localOutOfMemoryError) {
            // One more try once memory is freed; a second failure is thrown to the caller.
            System.gc();
            System.runFinalization();
            return Bitmap.createBitmap(originalBitmap, 0, 0, i, j, localMatrix, true);
        }
    }

    /**
     * Same stretch as createScaledOriginal, applied to the scanned bitmap.
     */
    private Bitmap createScaledScanned() {
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        float f1 = localDisplayMetrics.widthPixels;
        int i = scannedBitmap.getWidth();
        int j = scannedBitmap.getHeight();
        float f2 = AppGlobals.getProduct().scaledHeight;
        Matrix localMatrix = new Matrix();
        localMatrix.postScale(f1 / i, f2 / j);
        try {
            return Bitmap.createBitmap(scannedBitmap, 0, 0, i, j, localMatrix, true);
        } catch (OutOfMemoryError localOutOfMemoryError) {
            // One more try once memory is freed; a second failure is thrown to the caller.
            System.gc();
            System.runFinalization();
            return Bitmap.createBitmap(scannedBitmap, 0, 0, i, j, localMatrix, true);
        }
    }

    /**
     * Fills the bar from 0 to 100 over 900 ms; updates above 99 trigger the image reveal.
     */
    private void startProgress()
    {
        downloadLogoText.setText(getString(R.string.saveimage_loading));
        ValueAnimator progressBarAnimator = ValueAnimator.ofInt(new int[] { 0, 100 }).setDuration(900L);
        progressBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator paramValueAnimator) {
                progressBar.setProgress(((Integer)paramValueAnimator.getAnimatedValue()).intValue());
                if (progressBar.getProgress() > 99) {
                    animateDownloadImage();
                }
            }
        });
        progressBarAnimator.start();
    }

    /**
     * NONE becomes DRAG; ZOOM and DRAG are kept. The main pair, and the inner pair if it exists,
     * return to level 1 with no offset.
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

    private View innerView;
    private ImageView innerOrgImage;
    private ImageView innerScanImage;
    boolean widthAdjusted = false;

    /**
     * DRAG shows the inner view over the hidden content; any other mode restores the content. The
     * visibility checks make repeated calls do nothing, so the inner view is never added twice.
     */
    private void toggleInnerView() {
        if (touchMode == TouchMode.DRAG) {
            if (contentLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            // Inflated once and then reused. Its images, text and listeners are set again on every
            // show, and the scaled bitmaps are rebuilt each time.
            if (innerView == null)  {
                innerView = inflater.inflate(R.layout.innear_view, null);
            }
            contentLayout.setVisibility(View.INVISIBLE);

            final TextView localTextView = (TextView)innerView.findViewById(R.id.txtTitle);
            innerOrgImage = (ImageView)innerView.findViewById(R.id.innearView_imgOrg);
            innerScanImage = (ImageView)innerView.findViewById(R.id.innearView_imgScan);
            final Button changButton = (Button)innerView.findViewById(R.id.innearView_btnChange);
            TextView localTextView2 = (TextView)innerView.findViewById(R.id.txtAbout);

            localTextView.setText(getString(R.string.saveimage));
            changButton.setText("");
            changButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.switch_c_82x82));
            localTextView2.setMovementMethod(ScrollingMovementMethod.getInstance());
            localTextView2.setText(getString(R.string.overabout));
            // The original image shows first; the change button swaps which one is visible.
            innerScanImage.setImageBitmap(createScaledScanned());
            innerScanImage.setVisibility(View.INVISIBLE);
            innerOrgImage.setImageBitmap(createScaledOriginal());
            innerOrgImage.setVisibility(View.VISIBLE);
            zoomStep = 1;
            offset.x = 0F;
            offset.y = 0F;
            applyInnerZoom(zoomStep, offset.x, offset.y);

            // Same gestures as the main listeners, but only the inner pair is redrawn, through
            // applyInnerZoom.
            innerScanImage.setOnTouchListener(new View.OnTouchListener()
            {              @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent)
            {
                int action = 0xFF & paramMotionEvent.getAction();
                switch (action)  {
                    case MotionEvent.ACTION_DOWN:
                        dragging = false;
                        touchStart.set(paramMotionEvent.getX() - offset.x, paramMotionEvent.getY() - offset.y);
                        savedOrgMatrix.set(matrixOrg);
                        savedScanMatrix.set(matrixScan);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if ((moveCount == 10) && (!dragging)) {
                            dragging = true;
                        }

                        if (dragging)  {
                            float tempX = paramMotionEvent.getX() - touchStart.x;
                            float tempY = paramMotionEvent.getY() - touchStart.y;
                            applyInnerZoom(zoomStep, tempX, tempY);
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
                                float tempX = offset.x - (paramMotionEvent.getX() - 0F) * 1;
                                float tempY = offset.y - (paramMotionEvent.getY() - 0F) * 1;
                                offset.x = tempX;
                                offset.y = tempY;
                            }
                        } else {
                            offset.x = paramMotionEvent.getX() - touchStart.x;
                            offset.y = paramMotionEvent.getY() - touchStart.y;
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
                public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                    int action = 0xFF & paramMotionEvent.getAction();
                    switch (action)  {
                        case MotionEvent.ACTION_DOWN:
                            dragging = false;
                            touchStart.set(paramMotionEvent.getX() - offset.x, paramMotionEvent.getY() - offset.y);
                            savedOrgMatrix.set(matrixOrg);
                            savedScanMatrix.set(matrixScan);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if ((moveCount == 10) && (!dragging)) {
                                dragging = true;
                            }

                            if (dragging)  {
                                float tempX = paramMotionEvent.getX() - touchStart.x;
                                float tempY = paramMotionEvent.getY() - touchStart.y;
                                applyInnerZoom(zoomStep, tempX, tempY);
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
                                    float tempX = offset.x - (paramMotionEvent.getX() - 0F) * 1;
                                    float tempY = offset.y - (paramMotionEvent.getY() - 0F) * 1;
                                    offset.x = tempX;
                                    offset.y = tempY;
                                }
                            } else {
                                offset.x = paramMotionEvent.getX() - touchStart.x;
                                offset.y = paramMotionEvent.getY() - touchStart.y;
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

            changButton.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View paramView) {
                           if (innerOrgImage.isShown()) {
                               innerOrgImage.setVisibility(View.INVISIBLE);
                               innerScanImage.setVisibility(View.VISIBLE);
                               localTextView.setText(getString(R.string.phoneimage));
                           } else {
                               innerOrgImage.setVisibility(View.VISIBLE);
                               innerScanImage.setVisibility(View.INVISIBLE);
                               localTextView.setText(getString(R.string.saveimage));
                           }
                       }
                   });

            frameLayout.addView(innerView);
        } else {
            if (contentLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            contentLayout.setVisibility(View.VISIBLE);
            if (innerView != null) {
                frameLayout.removeView(innerView);
            }
        }
    }

    private void startLoadingAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.startProgress();
            }
        });
    }

    /**
     * Builds a three-frame animation from lastBitmap. First the plain image for 500 ms, then the
     * image with the crop rectangle outlined in red for 300 ms, then the same with everything
     * outside the rectangle filled black for 200 ms.
     */
    private void startPhotoAnimation() {
        runOnUiThread(new Runnable() {
            public void run() {
                photoLogoText.setVisibility(View.VISIBLE);
                photoLogoText.setText(getString(R.string.phoneimage_doing));

                frameAnimation = new AnimationDrawable();
                frameAnimation.addFrame(new BitmapDrawableWrapper(AppGlobals.lastBitmap), 500);
                Bitmap localBitmap1 = Bitmap.createBitmap(AppGlobals.lastBitmap.getWidth(), AppGlobals.lastBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas localCanvas1 = new Canvas(localBitmap1);
                Paint localPaint1 = new Paint();
                // Line width scales with the bitmap, with a minimum of 1 px; a 3000 px wide image
                // gets 20 px.
                localPaint1.setStrokeWidth(Math.max(1, AppGlobals.lastBitmap.getWidth() / 150));
                // -65536 is 0xFFFF0000, opaque red.
                localPaint1.setColor(-65536);
                localCanvas1.drawBitmap(AppGlobals.lastBitmap, 0.0F, 0.0F, localPaint1);
                localCanvas1.drawLine(AppGlobals.cropRect[0], AppGlobals.cropRect[1], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], localPaint1);
                localCanvas1.drawLine(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], localPaint1);
                localCanvas1.drawLine(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], localPaint1);
                localCanvas1.drawLine(AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0], AppGlobals.cropRect[1], localPaint1);
                frameAnimation.addFrame(new BitmapDrawableWrapper(localBitmap1), 300);
                Bitmap localBitmap2 = Bitmap.createBitmap(localBitmap1.getWidth(), localBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas localCanvas2 = new Canvas(localBitmap2);
                Paint localPaint2 = new Paint();
                // -16777216 is 0xFF000000, opaque black. The four rectangles below cover the left,
                // top, bottom and right of the crop area.
                localPaint2.setColor(-16777216);
                localCanvas2.drawBitmap(localBitmap1, 0.0F, 0.0F, localPaint2);
                localCanvas2.drawRect(0.0F, 0.0F, AppGlobals.cropRect[0], localBitmap2.getHeight(), localPaint2);
                localCanvas2.drawRect(AppGlobals.cropRect[0], 0.0F, AppGlobals.cropRect[0] + AppGlobals.cropRect[2], AppGlobals.cropRect[1], localPaint2);
                localCanvas2.drawRect(AppGlobals.cropRect[0], AppGlobals.cropRect[1] + AppGlobals.cropRect[3], AppGlobals.cropRect[0] + AppGlobals.cropRect[2], localBitmap2.getHeight(), localPaint2);
                localCanvas2.drawRect(AppGlobals.cropRect[0] + AppGlobals.cropRect[2], 0.0F, localBitmap2.getWidth(), localBitmap2.getHeight(), localPaint2);
                frameAnimation.addFrame(new BitmapDrawableWrapper(localBitmap2), 200);
                sourceAnimImage.setImageDrawable(frameAnimation);
                frameAnimation.start();
                playFrames(frameAnimation);
            }
        });
    }

    void releaseMemory() {
        System.out.println("記憶體釋放");
        System.gc();
    }

    /**
     * The saved language index picks the locale before any resources load; with nothing stored,
     * index 0 is used. The stored index must be within AppGlobals.supportedLocales.
     */
    @Override
    protected void attachBaseContext(Context paramContext) {
        SharedPreferences languageSharedPreference = paramContext.getSharedPreferences("language_choice", MODE_PRIVATE);
        int i = languageSharedPreference.getInt("id", 0);
        Context localContext = LocaleContextWrapper.wrap(paramContext, AppGlobals.supportedLocales[i]);
        super.attachBaseContext(localContext);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent paramIntent)
    {
        super.onActivityResult(requestCode, resultCode, paramIntent);
        // For request code 1 with RESULT_OK (-1), the new scanned bitmap replaces the current one
        // and the zoom resets.
        switch (requestCode) {
            case 1:
                if (resultCode != -1) {
                    break;
                }
                Bitmap localBitmap = AppGlobals.getScannedPicture().bitmap;
                MainActivity.this.sourceImage.setImageBitmap(localBitmap);
                scannedBitmap = localBitmap;
                resetZoom();
                break;
        }
    }

    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        // Feature 1 is FEATURE_NO_TITLE; it has to be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.main_layout);
        context = this;
        // Without AppGlobals.initialized, the screen only hands over to InitialLogoActivity.
        if (AppGlobals.initialized) {
            EventLogger.log("hook", context);
            initViews();
            // When not focused, the bottom buttons stay hidden and the compare question appears
            // after 10 ms, or after 3000 ms while the loading sequence plays.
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
            Intent localIntent = new Intent();
            localIntent.setClass(this, InitialLogoActivity.class);
            startActivity(localIntent);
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
        // Cleared so the delayed question from onCreate does not appear on a destroyed activity.
        isActive = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the scanned picture and returns to TouchActivity. It consumes the key so the
        // default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppGlobals.setScannedPicture(null);
            Intent localIntent = new Intent();
            localIntent.setClass(this, TouchActivity.class);
            startActivity(localIntent);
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

    DragFloatActionButton floatButton;
}
