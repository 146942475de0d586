/*
 * Runs the app's single camera screen. It ties a TouchCameraView's live preview and captured
 * pictures to a BashCalculator, which processes each frame and capture. It adds a top bar, a
 * bottom bar, three horizontal drawers and a review overlay. onCreate builds the UI, and onResume
 * loads OpenCV, whose success callback starts the preview only while the review is hidden. Each
 * picture returns through receivePicture, which either opens the review or saves the capture and
 * stacks it as the next blend image. The screen orientation is tracked in one field and reused for
 * capture processing, drag direction and control rotation. At most one drawer is shown at a time.
 */
package com.dallaro.art.bonsaikam.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.dallaro.art.bonsaikam.R;
import com.dallaro.art.bonsaikam.adapters.BlendAdapter;
import com.dallaro.art.bonsaikam.adapters.EffectAdapter;
import com.dallaro.art.bonsaikam.adapters.ImageListAdapter;
import com.dallaro.art.bonsaikam.calculators.BashCalculator;
import com.dallaro.art.bonsaikam.other.SimpleOrientationListener;
import com.dallaro.art.bonsaikam.views.TouchCameraView;
import com.dallaro.art.bonsaikam.views.TouchImageView;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Lint's concatenated-setText warning is suppressed because the adjustment readouts and message
 * text are built by joining a label with a formatted number.
 */
@SuppressLint("SetTextI18n")
public class CaptureActivity extends AppCompatActivity {
    // adjustment mode enum
    private enum AdjustmentMode {
        /**
         * Double tap flips between the two modes. A scroll drives the first-named value with the
         * normalized X distance and the second with the normalized Y distance.
         */
        BRIGHTNESS_CONTRAST,
        SATURATION_HUE
    }

    /**
     * These DecimalFormat patterns zero-pad to a fixed width: "000" turns 7 into "007" and -12
     * into "-012", while "0.00" turns a contrast of 1.5 into "1.50".
     */
    private final String BRIGHTNESS_FORMAT = "000";
    private final String CONTRAST_FORMAT = "0.00";
    private final String SATURATION_FORMAT = "000";
    private final String HUE_FORMAT = "000";

    // used for opening image explorer
    public static final int IMAGE_REQUEST_CODE = 1;
    /**
     * The request code tells onActivityResult what to do with a multi-selection: code 1 keeps the
     * picks sorted, code 2 takes a shuffled random subset.
     */
    public static final int RANDOM_IMAGE_REQUEST_CODE = 2;

    // keys for accessing app SharedPreferences
    private final String KEY_PREFERENCES = "com.dallaro.art.bonsaikam.PREFERENCES";
    /**
     * Both keys live in the private preferences file named above. setupReview reads them with
     * defaults of true for auto-save and false for auto-review.
     */
    private final String KEY_PREF_AUTOSAVE = "pref_autosave";
    private final String KEY_PREF_AUTOREVIEW = "preference_autoreview";

    // listener to start camera when opencv init succeeds
    private BaseLoaderCallback mBaseLoaderCallback;

    // ui "strings"
    private TextView mMessageTextView;
    /**
     * The two adjustment readouts are visible only while a drag is in progress; onTouchReleased
     * hides them again.
     */
    private TextView mAdjustmentTextViewTop;
    private TextView mAdjustmentTextViewBottom;

    // image processing
    private BashCalculator mBashCalculator;

    // ui elements
    // tl > tr > b
    private ToggleButton mAspectRatioToggleButton;
    private ToggleButton mGridLinesToggleButton;
    private ToggleButton mTorchToggleButton;
    private Button mNewBaseButton;
    private Button mSwapCameraButton;
    private Button mCaptureButton;
    private Button mBlendButton;
    private Button mEffectButton;
    private Button mReviewNewBaseButton;
    private Button mReviewSaveButton;
    private Button mReviewStackButton;
    private Button mReviewAutoOptionsButton;
    private Button mGoToReviewButton;
    private Button mGuideButton;
    private ToggleButton mAutoSaveToggle;
    private ToggleButton mAutoReviewToggle;

    // drawers & other ui containers
    private View mReviewLayout;
    private TouchImageView mReviewImageView;

    private View mReviewOptionsBar;
    private View mReviewBottomBar;
    private RecyclerView mNewBaseRecyclerView;
    private RecyclerView mBlendRecyclerView;
    private RecyclerView mEffectRecyclerView;
    private TouchCameraView mCameraView;

    // adapters for recyclerviews
    private ImageListAdapter mImageListAdapter;
    private BlendAdapter mBlendAdapter;
    private EffectAdapter mEffectAdapter;

    // screen orientation determined by listener
    private BashCalculator.ScreenOrientation mScreenOrientation;

    // track the state of a gesture-mode, and capture mode
    private AdjustmentMode mAdjustmentMode;
    /**
     * Caps a multi-selection at 50 URIs. A single picked image is appended only while the adapter
     * holds fewer than twice this many items.
     */
    private static final int MAX_LIST_SIZE = 50;
    /**
     * Set by a long press on the capture button and cleared in receivePicture. It forces the
     * review to open for that one picture even when auto-review is off.
     */
    private Boolean mCaptureWasLongPress;
    private SimpleOrientationListener mOrientationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        // The permission listener's callbacks are empty, so setup below goes ahead whether or not
        // the permissions are granted.
        checkForPermissions();

        mBashCalculator = new BashCalculator(this);

        // portrait mode only
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Starts at ZERO and keeps that value until the orientation listener reports a change.
        mScreenOrientation = BashCalculator.ScreenOrientation.ZERO;

        // listener for screen rotation, updates mScreenOrientation
        mOrientationListener = new SimpleOrientationListener(this) {
            @Override
            public void onSimpleOrientationChanged(int orientation) {
                // Codes 0 to 3 map to the four orientations. Any other code keeps the previous
                // value, but the controls are still re-rotated from it.
                if (orientation == 0) {
                    mScreenOrientation = BashCalculator.ScreenOrientation.ZERO;
                } else if (orientation == 1) {
                    mScreenOrientation = BashCalculator.ScreenOrientation.NINETY;
                } else if (orientation == 2) {
                    mScreenOrientation = BashCalculator.ScreenOrientation.ONEEIGHTY;
                } else if (orientation == 3) {
                    mScreenOrientation = BashCalculator.ScreenOrientation.TWOSEVENTY;
                }
                // updateControlRotation touches adapters and buttons that are only assigned by the
                // setup calls further down in onCreate.
                updateControlRotation();
            }
        };
        // The listener is enabled here and disabled in onDestroy, so it lives for the whole
        // activity rather than per resume.
        mOrientationListener.enable();

        mAdjustmentMode = AdjustmentMode.BRIGHTNESS_CONTRAST;

        setupTopBar();
        setupDrawers();
        setupBottomBar();
        setupMessageAndAdjustmentText();
        // setupReview must run before the setActiveDrawer(null) call at the end of onCreate,
        // because that method hides mReviewOptionsBar.
        setupCameraView();
        setupReview();

        // callback after opencv loads , which starts camera view---------------------------------------
        mBaseLoaderCallback = new BaseLoaderCallback(this) {
            @Override
            public void onManagerConnected(int status) {
                switch (status) {
                    // When OpenCV is ready, the preview starts only if the review overlay is
                    // hidden. Resuming into an open review therefore keeps the camera stopped
                    // until the review is closed.
                    case LoaderCallbackInterface.SUCCESS:
                        // make camera available
                        if (mReviewLayout.getVisibility() == View.GONE) {
                            mCameraView.enableView();
                        }
                        break;
                    default:
                        // Every status other than SUCCESS is left to the base callback's handling.
                        super.onManagerConnected(status);
                        break;
                }
            }
        };

        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides every drawer so the screen opens with only the bars and the preview.
        setActiveDrawer(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The keep-screen-on flag is added on each resume so the preview is not dimmed while the
        // activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // initDebug tries the library bundled with the app. If that fails, initialization goes
        // through the OpenCV manager asynchronously; otherwise the callback is invoked directly
        // with SUCCESS. Either way, the camera is enabled from onManagerConnected.
        if (!OpenCVLoader.initDebug()) {
            Log.d("bonsaikam", "Internal OpenCV lib was not found. Using manager for init");
            OpenCVLoader.initAsync("3.3.0", this, mBaseLoaderCallback);
        } else {
            mBaseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        // verify the image list
        mImageListAdapter.verifyImageList();


        // reset torch to off in case turned on & moved to review and never reset
        mTorchToggleButton.setChecked(false);

        // block sounds from camera shutter
        setVolumeControlStream(AudioManager.STREAM_DTMF);
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Routing the volume stream to DTMF and muting it is how the shutter sound is meant to be
        // blocked. This runs again on every resume.
        audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped on pause and only restarted by onResume's OpenCV callback or by
        // closing the review.
        mCameraView.disableView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mOrientationListener.disable();
    }

    @Override
    public void onBackPressed() {
        // Back is handled in order of priority: close the open drawer, else close the review and
        // notify the calculator of the frame change, else step to the previous blend image.
        if (getActiveDrawer() != null) {
            getActiveDrawer().setVisibility(View.GONE);
        } else if (isReviewShown()) {
            setReviewShown(false, null);
            // This is the same notification the camera swap sends after the preview source
            // changes, issued here because closing the review restarts the preview.
            mBashCalculator.notifyOfFrameChange();
        } else {
            mBashCalculator.goToPreviousBlendImage();
        }
    }


    // Setup-------------------------------------------------------------
    // these methods set up the ui primarily by defining elements and then defining behaviors.
    private void setupTopBar() {
        // setup toolbar
        mGoToReviewButton = (Button) findViewById(R.id.button_goToReview);
        mGoToReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the review with the calculator's rotated last capture. If that is null
                // or empty, setReviewShown keeps the bitmap shown last time.
                setReviewShown(true, mBashCalculator.getLastCaptureRotated());
            }
        });

        mAspectRatioToggleButton = (ToggleButton) findViewById(R.id.toggle_aspectRatio);
        // The toggle is checked for any ratio other than SQUARE. Seeding it from the calculator
        // keeps the button and the calculator in step, since the click handler only flips the
        // calculator's side.
        mAspectRatioToggleButton.setChecked(mBashCalculator.getAspectRatio() != BashCalculator.AspectRatio.SQUARE);
        mAspectRatioToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBashCalculator.toggleAspectRatio();
            }
        });

        mGridLinesToggleButton = (ToggleButton) findViewById(R.id.toggle_gridLines);
        // As with the aspect ratio, the checked state mirrors the calculator, and each click flips
        // both together.
        mGridLinesToggleButton.setChecked(mBashCalculator.getDrawGridLines());
        mGridLinesToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBashCalculator.toggleDrawGridLines();
            }
        });

        mTorchToggleButton = (ToggleButton) findViewById(R.id.toggle_toggleTorch);
        mTorchToggleButton.setChecked(false);
        mTorchToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ToggleButton has already flipped its own state when onClick runs. On the
                // front camera the torch is not toggled, so the check is reverted to keep the
                // button showing off.
                if (!mCameraView.isCameraFront()) {
                    mCameraView.toggleTorch();
                } else {
                    mTorchToggleButton.setChecked(false);
                }

            }
        });
        mGuideButton = (Button) findViewById(R.id.button_guide);
        mGuideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGuide();
            }
        });
    }

    private void setupBottomBar() {
        // setup bottom bar
        mNewBaseButton = (Button) findViewById(R.id.button_newBase);
        // A click closes this drawer if it is open. Otherwise setActiveDrawer opens it and closes
        // any other drawer first.
        mNewBaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open or close drawer...
                if (mNewBaseRecyclerView.getVisibility() == View.VISIBLE) {
                    mNewBaseRecyclerView.setVisibility(View.GONE);
                } else {
                    setActiveDrawer(mNewBaseRecyclerView);
                }
            }
        });
        mNewBaseButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the click listener does not also fire
                // and open the drawer.
                mBashCalculator.rotateCurrentBlendImage();
                return true;
            }
        });

        mSwapCameraButton = (Button) findViewById(R.id.button_switchCam);
        mSwapCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCameraView.swapCamera();
                // The torch button is reset to off after a swap so the UI does not show the torch
                // as on for the new camera.
                mTorchToggleButton.setChecked(false);
                mBashCalculator.notifyOfFrameChange();
            }
        });
        mSwapCameraButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mBashCalculator.flipCurrentBlendImage();
                return true;
            }
        });

        // capture button takes a picture
        mCaptureButton = (Button) findViewById(R.id.button_capture);
        mCaptureWasLongPress = false;
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Capture and swap stay disabled until the picture arrives. receivePicture
                // re-enables swap, and capture comes back either in the non-review path there or
                // when the review is closed.
                mCaptureButton.setEnabled(false);
                mSwapCameraButton.setEnabled(false);
                mCameraView.takePicture();
            }
        });
        mCaptureButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mCaptureButton.setEnabled(false);
                mSwapCameraButton.setEnabled(false);
                mCameraView.takePicture(); // should also immediately go to review
                // The flag is read in receivePicture to force the review for this capture.
                mCaptureWasLongPress = true;
                return true;
            }
        });

        // blend button and effect button have alternate long press behavior
        mBlendButton = (Button) findViewById(R.id.button_blend);
        mBlendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mBlendRecyclerView.getVisibility() == View.VISIBLE) {
                    mBlendRecyclerView.setVisibility(View.GONE);
                } else {
                    setActiveDrawer(mBlendRecyclerView);
                }
            }
        });
        mBlendButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on blend is a second way into the review, the same as the
                // go-to-review button.
                setReviewShown(true, mBashCalculator.getLastCaptureRotated());
                return true;
            }
        });

        mEffectButton = (Button) findViewById(R.id.button_effect);
        mEffectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEffectRecyclerView.getVisibility() == View.VISIBLE) {
                    mEffectRecyclerView.setVisibility(View.GONE);
                } else {
                    setActiveDrawer(mEffectRecyclerView);
                }

            }
        });
        mEffectButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on effect saves the last capture directly and flashes the outcome
                // for half a second.
                if (mBashCalculator.saveLastCapture()) {
                    setAndShowIndicatorText("saved.");
                } else {
                    setAndShowIndicatorText("not saved");
                }
                return true;
            }
        });
    }

    // setup recyclerviews and widgets contained in drawers
    private void setupDrawers() {
        mNewBaseRecyclerView = (RecyclerView) findViewById(R.id.recycler_newBase);
        LinearLayoutManager newBaseLinearLayoutManager = new LinearLayoutManager(this);
        newBaseLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mImageListAdapter = new ImageListAdapter(this, new ImageListAdapter.ListItemSelectedListener() {
            @Override
            public void onListItemSelected(int itemPosition, Bitmap image) {
                // Adapter positions have fixed roles: 0 clears the blend image, 1 opens the system
                // picker, and 2 or higher are images from the list.
                if (itemPosition == 0) {
                    // blank
                    mBashCalculator.setCurrentBlendImage((Mat) null);
                    setActiveDrawer(null);
                } else if (itemPosition == 1) {
                    // open intent
                    Intent intent = new Intent();
                    String[] mimetypes = {"image/jpeg", "image/png"};
                    intent.setType("image/*"); // important to allow explorer to find anything
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(intent, IMAGE_REQUEST_CODE);
                } else {
                    // image selected
                    if (image != null) {
                        mBashCalculator.setCurrentBlendImage(image);
                    }
                    setActiveDrawer(null);
                }
            }

            // hold for a random image
            @Override
            public void onListItemHeld(int itemPosition, Bitmap bitmap) {
                // random, open random selection, custom
                if (itemPosition == 0) {
                    // random image from the list
                    Bitmap image = mImageListAdapter.getRandomImage();
                    if (image != null) {
                        mBashCalculator.setCurrentBlendImage(image);
                    }
                    setActiveDrawer(null);
                } else if (itemPosition == 1) {
                    // open intent
                    Intent intent = new Intent();
                    String[] mimetypes = {"image/jpeg", "image/png"};
                    intent.setType("image/*"); // important to allow explorer to find anything
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    Toast.makeText(CaptureActivity.this, "random " + MAX_LIST_SIZE, Toast.LENGTH_SHORT).show();
                    // The same picker is launched under the random request code, so
                    // onActivityResult keeps a shuffled subset of at most 50 of the picks.
                    startActivityForResult(intent, RANDOM_IMAGE_REQUEST_CODE);
                } else {
                    if (bitmap != null) {
                        // With no blend image set, the held image simply becomes the blend.
                        // Otherwise the preview is stopped, the image is processed as a capture
                        // and the result is opened in review.
                        if (mBashCalculator.getCurrentBlendImageIsNull()) {
                            mBashCalculator.setCurrentBlendImage(bitmap);
                        } else {
                            // blend the held image as a capture and review it
                            mCameraView.disableView();
                            // The third argument is false here, while real camera pictures in
                            // receivePicture pass true.
                            mBashCalculator.processCapture(bitmap, mScreenOrientation, false);
                            setReviewShown(true, mBashCalculator.getLastCaptureRotated());
                        }
                    }
                    setActiveDrawer(null);
                }
            }
        });
        mNewBaseRecyclerView.setLayoutManager(newBaseLinearLayoutManager);
        mNewBaseRecyclerView.setAdapter(mImageListAdapter);


        mBlendRecyclerView = (RecyclerView) findViewById(R.id.recycler_blend);
        LinearLayoutManager blendLinearLayoutManager = new LinearLayoutManager(this);
        blendLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        // Reverse layout places the first item at the end nearest the layout start. Position 0 of
        // the adapter therefore appears at the right of the horizontal list.
        blendLinearLayoutManager.setReverseLayout(true);
        mBlendAdapter = new BlendAdapter(new BlendAdapter.BlendItemSelectedListener() {
            @Override
            public void onBlendItemSelected(int itemPosition) {
                // The position is used directly as the BlendMode ordinal, so the adapter's item
                // order and count must match the enum exactly.
                mBashCalculator.setBlendMode(BashCalculator.BlendMode.values()[itemPosition]);
                setActiveDrawer(null);
            }

            @Override
            public void onBlendItemHeld(int itemPosition) {

            }
        });
        mBlendRecyclerView.setLayoutManager(blendLinearLayoutManager);
        mBlendRecyclerView.setAdapter(mBlendAdapter);
        mBlendRecyclerView.setHasFixedSize(true);

        mEffectRecyclerView = (RecyclerView) findViewById(R.id.recycler_effect);
        LinearLayoutManager effectLinearLayoutManager = new LinearLayoutManager(this);
        effectLinearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        effectLinearLayoutManager.setReverseLayout(true);
        mEffectAdapter = new EffectAdapter(new EffectAdapter.EffectItemSelectedListener() {
            @Override
            public void onEffectItemSelected(int itemPosition) {
                // As with blends, the position is used as the Effect ordinal. A tap passes false
                // and a hold passes true as setEffect's second argument.
                mBashCalculator.setEffect(BashCalculator.Effect.values()[itemPosition], false);
                setActiveDrawer(null);
            }

            @Override
            public void onEffectItemHeld(int itemPosition) {
                mBashCalculator.setEffect(BashCalculator.Effect.values()[itemPosition], true);
                setActiveDrawer(null);
            }
        });
        mEffectRecyclerView.setLayoutManager(effectLinearLayoutManager);
        mEffectRecyclerView.setAdapter(mEffectAdapter);
        mEffectRecyclerView.setHasFixedSize(true);
    }

    private void setupCameraView() {
        mCameraView = (TouchCameraView) findViewById(R.id.camera_view);
        mCameraView.setVisibility(SurfaceView.VISIBLE);
        mCameraView.setFrameReadyListener(new TouchCameraView.FrameReadyListener() {
            @Override
            public Mat onCameraFrame(Mat frame) {
                // The calculator works on the frame in place, and that same Mat is returned to the
                // view to be drawn.
                mBashCalculator.processFrame(frame, false, true);
                return frame;
            }
        });
        mCameraView.setPictureTakenListener(new TouchCameraView.PictureTakenListener() {
            @Override
            public void receivePicture(Mat capture) {
                // Runs on every picture the camera view delivers, using the orientation recorded
                // at the time the picture arrives.
                mBashCalculator.processCapture(capture, mScreenOrientation, true);
                // The review opens if auto-review is on or the capture was a long press. The
                // long-press flag is cleared here so the next normal capture is not forced into
                // review.
                if (mAutoReviewToggle.isChecked() || mCaptureWasLongPress) {
                    mCaptureWasLongPress = false;
                    setReviewShown(true, mBashCalculator.getLastCaptureRotated());
                } else {
                    // Auto-save applies only to captures that skip the review. Reviewed captures
                    // are saved from the review's save button.
                    if (mAutoSaveToggle.isChecked()) {
                        if (mBashCalculator.saveLastCapture()) {
                            setAndShowIndicatorText("saved.");
                        } else {
                            setAndShowIndicatorText("not saved");
                        }
                    }

                    // The capture is stacked as the next blend image, and capture is re-enabled
                    // here because no review will re-enable it.
                    mBashCalculator.setCurrentBlendImage(mBashCalculator.getLastCapture());
                    mCaptureButton.setEnabled(true);
                }
                // Swap is re-enabled on both paths, including while the review is open.
                mSwapCameraButton.setEnabled(true);
            }
        });

        mCameraView.setExternalGestureListener(new TouchCameraView.ExternalGestureListener() {
            @Override
            public void onTouchViewSingleTapConfirmed() {
                setActiveDrawer(null);
            }

            @Override
            public void onTouchViewDoubleTap() {
                // Each double tap alternates between the two modes and flashes the mode name, such
                // as BRIGHTNESS_CONTRAST.
                mAdjustmentMode = (mAdjustmentMode == AdjustmentMode.BRIGHTNESS_CONTRAST) ?
                        AdjustmentMode.SATURATION_HUE :
                        AdjustmentMode.BRIGHTNESS_CONTRAST;
                setAndShowIndicatorText(mAdjustmentMode.toString());
            }

            @Override
            public void onTouchViewLongPress() {
                // A long press restores the neutral values: brightness 0, contrast 1, saturation 0
                // and hue 0.
                mBashCalculator.setBrightnessAdjustment(0);
                mBashCalculator.setContrastAdjustment(1);
                mBashCalculator.setSaturationAdjustment(0);
                mBashCalculator.setHueAdjustment(0);
            }

            @Override
            public void onTouchViewScroll(float distanceX, float distanceY) {
                // show text views
                mAdjustmentTextViewTop.setVisibility(View.VISIBLE);
                mAdjustmentTextViewBottom.setVisibility(View.VISIBLE);

                // width of view
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int width = metrics.widthPixels;

                // normalization for screen orientation
                if (mScreenOrientation == BashCalculator.ScreenOrientation.NINETY) {
                    distanceY = distanceY * -1;
                } else if (mScreenOrientation == BashCalculator.ScreenOrientation.ONEEIGHTY) {
                    float temp = distanceX;
                    distanceX = distanceY * -1;
                    distanceY = temp * -1;
                } else if (mScreenOrientation == BashCalculator.ScreenOrientation.TWOSEVENTY) {
                    distanceX *= -1;
                } else {
                    float temp = distanceX;
                    distanceX = distanceY;
                    distanceY = temp;
                }

                if (mAdjustmentMode == AdjustmentMode.BRIGHTNESS_CONTRAST) {
                    // A full-width drag adds 510, which covers the whole -255 to 255 range. For
                    // example, width 1080 and distance 54 give 54/1080*510 = 25.5. The sum is
                    // truncated toward zero by the int cast and then clamped.
                    int brightness = (int) (mBashCalculator.getBrightnessAdjustment() + ((distanceX / width) * 510));
                    brightness = Math.min(Math.max(-255, brightness), 255);
                    mBashCalculator.setBrightnessAdjustment(brightness);

                    // Contrast falls as the normalized Y distance grows, at 5 per screen width,
                    // and is clamped to 0 to 5. A distance of 108 on a 1080-wide screen takes 1.0
                    // down to 0.5.
                    float contrast = mBashCalculator.getContrastAdjustment() - ((distanceY / width) * 5);
                    contrast = Math.min(Math.max(0, contrast), 5);
                    mBashCalculator.setContrastAdjustment(contrast);

                    mAdjustmentTextViewTop.setText(getText(R.string.brightnessText) +
                            new DecimalFormat(BRIGHTNESS_FORMAT).format(mBashCalculator.getBrightnessAdjustment()));
                    mAdjustmentTextViewBottom.setText(getText(R.string.contrastText) +
                            new DecimalFormat(CONTRAST_FORMAT).format(mBashCalculator.getContrastAdjustment()));

                } else {
                    // Uses the same scale and clamp as brightness: 510 per screen width within
                    // -255 to 255.
                    int saturation = (int) (mBashCalculator.getSaturationAdjustment() + ((distanceX / width) * 510));
                    saturation = Math.min(Math.max(-255, saturation), 255);
                    mBashCalculator.setSaturationAdjustment(saturation);

                    // Hue moves 180 per screen width against the normalized Y distance, truncated
                    // to an int. For example, 175 with a delta of -10 gives 185, which the check
                    // below turns into 0.
                    int hue = (int) (mBashCalculator.getHueAdjustment() - ((distanceY / width) * 180));

                    // hue wraps around between 0 and 180
                    if (hue > 180) {
                        hue = 0;
                    } else if (hue < 0) {
                        hue = 180;
                    }

                    mBashCalculator.setHueAdjustment(hue);

                    mAdjustmentTextViewTop.setText(getText(R.string.saturationText) +
                            new DecimalFormat(SATURATION_FORMAT).format(mBashCalculator.getSaturationAdjustment()));
                    mAdjustmentTextViewBottom.setText(getText(R.string.hueText) +
                            new DecimalFormat(HUE_FORMAT).format(mBashCalculator.getHueAdjustment()));
                }
            }

            @Override
            public void onTouchReleased() {
                // The readouts disappear when the finger lifts; the adjusted values stay in the
                // calculator.
                mAdjustmentTextViewTop.setVisibility(View.GONE);
                mAdjustmentTextViewBottom.setVisibility(View.GONE);
            }
        });

        mCameraView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the preview closes the drawers. Returning false lets the view's own
                // gesture handling still receive the event.
                setActiveDrawer(null);
                return false;
            }
        });
    }

    private void setupReview() {
        mReviewLayout = findViewById(R.id.capture_review);
        // setup review layout
        mReviewImageView = (TouchImageView) findViewById(R.id.imageview_review);
        // Allows zooming slightly below fit, down to 0.9.
        mReviewImageView.setMinZoom(0.9f);
        mReviewImageView.setOnScaleEndListener(new TouchImageView.OnScaleEndListener() {
            @Override
            public void onScaleEnd() {
                // After any pinch, the controls hide unless the zoom is exactly 1.
                // showReviewControls does not reopen the options bar.
                if (mReviewImageView.getCurrentZoom() != 1) {
                    hideReviewControls();
                } else {
                    showReviewControls();
                }
            }
        });
        mReviewOptionsBar = findViewById(R.id.reviewbar);
        mReviewBottomBar = findViewById(R.id.reviewBottomBar);
        mReviewNewBaseButton = (Button) findViewById(R.id.button_reviewNewBase);
        mReviewNewBaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "clear" the current new base blend image
                mBashCalculator.setCurrentBlendImage((Mat) null);

                // hide popup
                setReviewShown(false, null);
            }
        });
        mReviewStackButton = (Button) findViewById(R.id.button_reviewStack);
        mReviewStackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // set last capture to current new base blend image
                mBashCalculator.setCurrentBlendImage(mBashCalculator.getLastCapture());

                // hide popup
                setReviewShown(false, null);
            }
        });
        mReviewSaveButton = (Button) findViewById(R.id.button_reviewSave);
        mReviewSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving does not close the review, so the user can still stack or start a new
                // base afterwards.
                if (mBashCalculator.saveLastCapture()) {
                    setAndShowIndicatorText("saved.");
                } else {
                    setAndShowIndicatorText("not saved");
                }
            }
        });
        mReviewAutoOptionsButton = (Button) findViewById(R.id.button_reviewOptions);
        mReviewAutoOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options bar counts as a drawer, so opening it also closes the recycler
                // drawers.
                if (getActiveDrawer() == mReviewOptionsBar) {
                    setActiveDrawer(null);
                } else {
                    setActiveDrawer(mReviewOptionsBar);
                }
            }
        });

        // autosave and autoreview toggles, stored in preferences
        SharedPreferences preferences = getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        // One editor is shared by both toggle listeners. Each click writes both keys and applies
        // them, so the stored pair always matches the two buttons.
        final SharedPreferences.Editor prefsEditor = preferences.edit();

        mAutoSaveToggle = (ToggleButton) findViewById(R.id.toggle_autoSave);
        mAutoSaveToggle.setChecked(preferences.getBoolean(KEY_PREF_AUTOSAVE, true));
        mAutoSaveToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning auto-save on switches auto-review off. For example, with review on, a
                // tap on save leaves save on and review off, and both values are then stored.
                if (mAutoSaveToggle.isChecked() && mAutoReviewToggle.isChecked()) {
                    mAutoReviewToggle.setChecked(false);
                }
                prefsEditor.putBoolean(KEY_PREF_AUTOSAVE, mAutoSaveToggle.isChecked());
                prefsEditor.putBoolean(KEY_PREF_AUTOREVIEW, mAutoReviewToggle.isChecked());
                prefsEditor.apply();
            }
        });

        mAutoReviewToggle = (ToggleButton) findViewById(R.id.toggle_autoReview);
        mAutoReviewToggle.setChecked(preferences.getBoolean(KEY_PREF_AUTOREVIEW, false));
        mAutoReviewToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning auto-review on clears auto-save.
                if (mAutoReviewToggle.isChecked() && mAutoSaveToggle.isChecked()) {
                    mAutoSaveToggle.setChecked(false);
                }
                prefsEditor.putBoolean(KEY_PREF_AUTOREVIEW, mAutoReviewToggle.isChecked());
                prefsEditor.putBoolean(KEY_PREF_AUTOSAVE, mAutoSaveToggle.isChecked());
                prefsEditor.apply();
            }
        });
    }

    // set up text views
    private void setupMessageAndAdjustmentText() {
        mMessageTextView = (TextView) findViewById(R.id.textView_indicator);
        mAdjustmentTextViewTop = (TextView) findViewById(R.id.textView_adjustTop);
        mAdjustmentTextViewBottom = (TextView) findViewById(R.id.textView_adjustBottom);
        // All three texts start hidden. The message text is shown briefly by
        // setAndShowIndicatorText, and the readouts only during a drag.
        mMessageTextView.setVisibility(View.GONE);
        mAdjustmentTextViewBottom.setVisibility(View.GONE);
        mAdjustmentTextViewTop.setVisibility(View.GONE);
    }

    // ui state interaction --------------------------------------------------------------------------------------------

    private View getActiveDrawer() {
        // Drawers are checked in a fixed order, and the first visible one is returned.
        // setActiveDrawer keeps at most one visible, and the bottom-bar buttons only hide drawers,
        // so the order matters only if visibility is set some other way.
        if (mBlendRecyclerView.getVisibility() == View.VISIBLE) {
            return mBlendRecyclerView;
        } else if (mEffectRecyclerView.getVisibility() == View.VISIBLE) {
            return mEffectRecyclerView;
        } else if (mNewBaseRecyclerView.getVisibility() == View.VISIBLE) {
            return mNewBaseRecyclerView;
        } else if (mReviewOptionsBar.getVisibility() == View.VISIBLE) {
            return mReviewOptionsBar;
        }

        return null;
    }

    private void setActiveDrawer(View view) {
        // All four drawers are hidden first and then the given one is shown. Passing null closes
        // them all.
        mReviewOptionsBar.setVisibility(View.GONE);
        mBlendRecyclerView.setVisibility(View.GONE);
        mEffectRecyclerView.setVisibility(View.GONE);
        mNewBaseRecyclerView.setVisibility(View.GONE);

        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    private boolean isReviewShown() {
        return mReviewLayout.getVisibility() == View.VISIBLE;
    }

    private void setReviewShown(boolean shown, Mat image) {
        if (shown) {
            // The preview is stopped before the overlay appears. A non-empty Mat is copied into an
            // RGB_565 bitmap of cols by rows pixels, while a null or empty one leaves the previous
            // bitmap in place.
            mCameraView.disableView();

            if (image != null && !image.empty()) {
                // get image to bitmap, show it
                Bitmap bitmap = Bitmap.createBitmap(image.cols(), image.rows(), Bitmap.Config.RGB_565);
                Utils.matToBitmap(image, bitmap);
                mReviewImageView.setImageBitmap(bitmap);
            }

            // reset zoom
            mReviewImageView.setZoom(1);
            mReviewLayout.setVisibility(View.VISIBLE);
            // The save button is enabled each time the review opens.
            mReviewSaveButton.setEnabled(true);
        } else {
            // hide popup
            mReviewOptionsBar.setVisibility(View.GONE);
            mReviewLayout.setVisibility(View.GONE);
            // Re-enables the capture button, which has stayed disabled since the picture that led
            // into the review.
            mCaptureButton.setEnabled(true);

            // start camera
            mCameraView.enableView();

            // reset torch back off when leave review
            mTorchToggleButton.setChecked(false);
        }


    }

    private void hideReviewControls() {
        mReviewAutoOptionsButton.setVisibility(View.GONE);
        mReviewOptionsBar.setVisibility(View.GONE);
        mReviewBottomBar.setVisibility(View.GONE);
    }

    private void showReviewControls() {
        mReviewAutoOptionsButton.setVisibility(View.VISIBLE);
        mReviewBottomBar.setVisibility(View.VISIBLE);
    }

    /**
     * The message stays visible for about 500 ms. A background thread sleeps and then posts the
     * hide back to the UI thread, because views may only be changed there.
     */
    private void setAndShowIndicatorText(String text) {
        mMessageTextView.setText(text);
        mMessageTextView.setVisibility(View.VISIBLE);
        Thread hideMessageTextViewThread = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // pass
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMessageTextView.setVisibility(View.GONE);
                    }
                });
            }
        };
        hideMessageTextViewThread.start();
    }

    // other -----------------------------------------------------------------------------------------------------------

    private void updateControlRotation() {
        // Controls are turned opposite to the device rotation, for example -90 degrees at NINETY,
        // since the layout itself never leaves portrait.
        float rotationDegrees = 0;
        if (mScreenOrientation == BashCalculator.ScreenOrientation.ZERO) {
            rotationDegrees = 0;
        } else if (mScreenOrientation == BashCalculator.ScreenOrientation.NINETY) {
            rotationDegrees = -90;
        } else if (mScreenOrientation == BashCalculator.ScreenOrientation.ONEEIGHTY) {
            rotationDegrees = -180;
        } else if (mScreenOrientation == BashCalculator.ScreenOrientation.TWOSEVENTY) {
            rotationDegrees = -270;
        }

        // The adapters are given the angle so their list items can be rotated too; each button
        // listed after that is rotated directly.
        mImageListAdapter.setRotation(rotationDegrees);
        mBlendAdapter.setRotation(rotationDegrees);
        mEffectAdapter.setRotation(rotationDegrees);
        mGoToReviewButton.setRotation(rotationDegrees);
        mAspectRatioToggleButton.setRotation(rotationDegrees);
        mGridLinesToggleButton.setRotation(rotationDegrees);
        mTorchToggleButton.setRotation(rotationDegrees);
        mNewBaseButton.setRotation(rotationDegrees);
        mSwapCameraButton.setRotation(rotationDegrees);
        mCaptureButton.setRotation(rotationDegrees);
        mBlendButton.setRotation(rotationDegrees);
        mEffectButton.setRotation(rotationDegrees);
        mReviewNewBaseButton.setRotation(rotationDegrees);
        mReviewSaveButton.setRotation(rotationDegrees);
        mReviewStackButton.setRotation(rotationDegrees);
        mReviewAutoOptionsButton.setRotation(rotationDegrees);
        mAutoReviewToggle.setRotation(rotationDegrees);
        mAutoSaveToggle.setRotation(rotationDegrees);
        mGuideButton.setRotation(rotationDegrees);
    }

    private void showGuide() {
        // Shows the guide text in a scrolling TextView inside an alert dialog. Any failure while
        // reading the raw resource shows an error line instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("The Guide:");
        TextView guideTextView = new TextView(this);
        try {
            Resources resources = getResources();
            InputStream guideInputStream = resources.openRawResource(R.raw.guide_full);

            // The buffer is sized from available() and filled with a single read. The bytes are
            // then decoded with the platform default charset, which is UTF-8 on Android.
            int size = guideInputStream.available();
            byte[] buffer = new byte[size];
            guideInputStream.read(buffer);
            guideInputStream.close();
            guideTextView.setText(new String(buffer));
        } catch (Exception e) {
            guideTextView.setText("error displaying guide");
        }

        guideTextView.setVerticalScrollBarEnabled(true);
        guideTextView.setMovementMethod(new ScrollingMovementMethod());
        FrameLayout layout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // The FrameLayout wrapper is there so the text can take left and right margins of halfSide
        // inside the dialog.
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.halfSide);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.halfSide);

        guideTextView.setLayoutParams(params);
        layout.addView(guideTextView);
        builder.setView(layout);
        builder.setPositiveButton("okay!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

        // Opening the guide also closes any open drawer.
        setActiveDrawer(null);
    }

    // result from explorer intent
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two picker request codes are handled here. Drawers are closed afterwards
        // whatever the result code was.
        if (requestCode == IMAGE_REQUEST_CODE || requestCode == RANDOM_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ArrayList<Uri> uriList = new ArrayList<>();
                // A multi-selection arrives as clip data and a single pick as getData; the two
                // paths fill the adapter differently.
                if (data.getClipData() != null) {
                    if (requestCode == IMAGE_REQUEST_CODE) {
                        int imageCount = 0;
                        // At most the first 50 clip items are taken. The list is re-sorted by URI
                        // string, ignoring case, after each add, so it ends up in that order.
                        while (imageCount < data.getClipData().getItemCount() && imageCount < MAX_LIST_SIZE) {
                            uriList.add(data.getClipData().getItemAt(imageCount).getUri());
                            Collections.sort(uriList, new Comparator<Uri>() {
                                @Override
                                public int compare(Uri uri, Uri t1) {
                                    return uri.toString().compareToIgnoreCase(t1.toString());
                                }
                            });
                            imageCount++;
                        }
                    } else {
                        // shuffle the indices
                        ArrayList<Integer> indices = new ArrayList<>();
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            indices.add(i);
                        }
                        Collections.shuffle(indices);

                        // add uris using the selected 50 indices
                        int imageCount = 0;
                        while (imageCount < data.getClipData().getItemCount() && imageCount < MAX_LIST_SIZE) {
                            uriList.add(data.getClipData().getItemAt(indices.get(imageCount)).getUri());
                            imageCount++;
                        }
                        // shuffle the uris as well
                        Collections.shuffle(uriList);
                    }
                    // A multi-selection replaces the adapter's list rather than adding to it.
                    mImageListAdapter.setImageList(uriList);
                } else if (data.getData() != null) {
                    Uri uri = data.getData();
                    uriList.add(uri);
                    // A single pick is appended only while the adapter holds fewer than 100 items,
                    // but it is still counted in uriList either way.
                    if (mImageListAdapter.getItemCount() < MAX_LIST_SIZE * 2) {
                        mImageListAdapter.appendImageList(uri);
                    }
                }
                // The blend image set here comes from getRandomImage on the adapter's list, not
                // necessarily the image just picked.
                if (uriList.size() == 1 && mBashCalculator.getCurrentBlendImageIsNull()) {
                    // no blend image is set and only one image was selected in the intent,
                    // so use an image from the list as the new blend image
                    mBashCalculator.setCurrentBlendImage(mImageListAdapter.getRandomImage());
                }

            }
            setActiveDrawer(null);
        }
    }

    // volume and enter keys capture while the review is hidden
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys and Enter take a picture while the review is hidden. Returning true stops
        // them from reaching the default handling.
        int keyCode = event.getKeyCode();
        // Each key event that reaches this method is logged with whether the review is open.
        Log.d("bonsaikam", "is review shown?"+isReviewShown());
        // While the review is hidden, volume and Enter are consumed. Only ACTION_DOWN takes a
        // picture, but true is returned for both down and up events, so neither changes the
        // volume.
        if (!isReviewShown() && (
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mCaptureButton.setEnabled(false);
                mSwapCameraButton.setEnabled(false);
                // This follows the same disable-then-capture order as the capture button, so
                // receivePicture can re-enable the controls.
                mCameraView.takePicture();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume down, volume up and Enter are consumed here as well. This matters while the
        // review is shown, when dispatchKeyEvent passes them on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void checkForPermissions() {
        // Both callbacks are empty, so the check only prompts the user; the denied message is
        // shown by the permission library.
        PermissionListener permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
            }
        };

        // Camera access is requested together with read and write access to external storage in
        // one check.
        TedPermission.with(this)
                .setPermissionListener(permissionListener)
                .setDeniedMessage("please grant permissions required in Settings > Permissions")
                .setPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }
}
