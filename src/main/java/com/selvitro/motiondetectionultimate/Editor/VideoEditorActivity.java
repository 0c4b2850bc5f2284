/*
 * Lets the user pick one edit for a single video passed in through the launching intent, previews
 * that video, and on Apply re-encodes it with Mp4Composer into a new MP4. onCreate fills a
 * horizontal list of filter items. Tapping one stores its code in selectedFilterType and shows
 * only the controls that code needs. The Apply handler turns those controls into a GlFilter, a
 * rotation or a speed factor, reads size, rotation tag and bitrate from the input, and writes
 * through one of three routes: a document tree chosen earlier, a MediaStore row on Android Q and
 * later, or a plain file path on older releases. Each route's listener returns RESULT_OK and
 * finishes on success, or removes the partial output and re-enables Apply on failure.
 */
package com.selvitro.motiondetectionultimate.Editor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvitro.motiondetectionultimate.MotionApplication;
import com.selvitro.motiondetectionultimate.R;
import com.selvitro.motiondetectionultimate.SquareViewItem;
import com.selvitro.videoeditor.FillMode;
import com.selvitro.videoeditor.Rotation;
import com.selvitro.videoeditor.composer.Mp4Composer;
import com.selvitro.videoeditor.filter.GlContrastFilter;
import com.selvitro.videoeditor.filter.GlExposureFilter;
import com.selvitro.videoeditor.filter.GlFilter;
import com.selvitro.videoeditor.filter.GlGammaFilter;
import com.selvitro.videoeditor.filter.GlGrayScaleFilter;
import com.selvitro.videoeditor.filter.GlSepiaFilter;
import com.selvitro.videoeditor.filter.GlSharpenFilter;
import com.selvitro.videoeditor.filter.GlToneFilter;
import com.selvitro.videoeditor.filter.GlWatermarkFilter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * Hosts the whole editing flow. All fields are public; most are filled in onCreate or by the Apply
 * handler, then read again from the composer callbacks after the click has returned.
 */
public class VideoEditorActivity extends AppCompatActivity {
    public RadioGroup radColorGroup, radFasterGroup, radSettingsGroup, radRotate;
    /**
     * Both flags are read once in onCreate. IsSaveOnExternal selects the document-tree route, and
     * IsSaveOnExternalMediaStore selects which MediaStore volume the Q route writes to.
     */
    public boolean IsSaveOnExternal = false, IsSaveOnExternalMediaStore = false;
    public Context mContext;
    public SharedPreferences mSharedPreferences;
    public ImageView editorimageView;
    public RecyclerView recyclerView;
    public ProgressBar progressbar;
    /**
     * Only the document-tree and pre-Q routes assign outputFullVideoName; the Q route never does,
     * so its completion callback sees it as null.
     */
    public String TAG = "motiondetectionTAG", extension = ".mp4", outputFullVideoName;
    /**
     * Describes the input video, rebuilt from the sqItem.* intent extras. Its FileName and
     * Location also feed the watermark text.
     */
    public SquareViewItem inputItem = null;
    public SeekBar seekbar;
    public TextView txtseekbar;
    /**
     * Code of the tapped filter item. The starting value 1 matches none of the listed items, so
     * Apply does nothing until an item is tapped.
     */
    public int selectedFilterType = 1;
    /**
     * Rebuilt on each Apply. For the rotate and speed items it is a bare GlFilter, and the edit
     * comes from the rotate or timeScale field instead.
     */
    public GlFilter selectedfilter = null;
    /**
     * rotate and timeScale are set only by the rotate and speed items, so their values persist
     * across Apply clicks. A timeScale of 1.0 means composer.timeScale is never set and the audio
     * is kept.
     */
    public Rotation rotate = Rotation.NORMAL;
    public float timeScale = 1.0f;
    public Button btnApply;
    /**
     * Descriptors opened by the Apply handler for the document-tree and Q routes and handed to
     * Mp4Composer. The document-tree onCompleted closes both.
     */
    public ParcelFileDescriptor inputpfd = null;
    public ParcelFileDescriptor outputpfd = null;
    /**
     * Document created in the chosen tree. The document-tree onFailed deletes it if it exists.
     */
    public DocumentFile outputFile = null;
    /**
     * Kept as fields so the Q-route callbacks can publish or delete the inserted MediaStore row
     * after the click handler has returned.
     */
    public ContentResolver resolver = null;
    public Uri outputUriQ = null;

    /**
     * Builds the UI, reads the storage preferences, rebuilds the input item from the intent,
     * starts the preview load, and wires the filter list, the Apply button and the seek bar. The
     * filter and Apply listeners use seekbar and txtseekbar, which are assigned near the end. This
     * works because those listeners run only on later clicks, after onCreate has returned.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video_editor);
        // From here on, mContext holds the application context, and the preferences, Glide and
        // resolver calls below use it.
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        mSharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
        // checkBoxSaveOnExternal selects the document-tree route. getOutputMediaDocFile can switch
        // this preference off, but the field read here keeps its value for the life of this
        // activity.
        IsSaveOnExternal = mSharedPreferences.getBoolean("checkBoxSaveOnExternal", false);
        mSharedPreferences.getBoolean("checkBoxSaveOnHiddenInternal", false);
        mSharedPreferences.getBoolean("chkcamera2", false);
        IsSaveOnExternalMediaStore = mSharedPreferences.getBoolean("checkBoxSaveOnExternalMediaStore", false);
        Intent intent = getIntent();
        if (intent == null) {
            this.finish();
        }
        // These four groups hold the per-filter options. The filter click listener toggles their
        // visibility, and the Apply handler reads their checked buttons.
        radColorGroup = findViewById(R.id.radColorWaterMark);
        radFasterGroup = findViewById(R.id.radFaster);
        radSettingsGroup = findViewById(R.id.radSettingsWaterMark);
        radRotate = findViewById(R.id.radRotate);
        // Each item pairs a label with a numeric code. The same codes drive both the visibility
        // switch below and the filter switch in the Apply handler.
        ArrayList<videoeditor_item> items = new ArrayList<>();
        videoeditor_arrayadapter filterAdapter = new videoeditor_arrayadapter(items);
        filterAdapter.onClickListener = new videoeditor_arrayadapter.OnClickListener() {
            // Stores the tapped item's code and shows the controls that code reads on Apply. For
            // example, tapping Sharpen (code 7) shows the seek bar at 35, which Apply turns into a
            // sharpness of 35 / 20 = 1.75.
            @Override
            public void onClick(@NonNull View view, @NonNull videoeditor_item filterItem, int position) {
                selectedFilterType = filterItem.mFilter;
                // Codes 3, 7, 8 and 10 take a strength from the seek bar, and 5, 9 and 11 take
                // radio choices. The remaining codes 2, 4 and 6 need no input, so the default case
                // hides every control.
                switch (filterItem.mFilter) {
                    case 3:
                    case 7:
                    case 8:
                    case 10:
                        seekbar.setVisibility(View.VISIBLE);
                        // 35 is the starting strength. With the /100 scale Apply uses for
                        // exposure, contrast and gamma, it becomes 0.35.
                        seekbar.setProgress(35);
                        txtseekbar.setVisibility(View.VISIBLE);
                        txtseekbar.setText("35");
                        radColorGroup.setVisibility(View.GONE);
                        radSettingsGroup.setVisibility(View.GONE);
                        radRotate.setVisibility(View.GONE);
                        radFasterGroup.setVisibility(View.GONE);
                        break;
                    case 5:
                        radRotate.setVisibility(View.VISIBLE);
                        radColorGroup.setVisibility(View.GONE);
                        radFasterGroup.setVisibility(View.GONE);
                        radSettingsGroup.setVisibility(View.GONE);
                        break;
                    case 9:
                        radColorGroup.setVisibility(View.VISIBLE);
                        radSettingsGroup.setVisibility(View.VISIBLE);
                        radRotate.setVisibility(View.GONE);
                        radFasterGroup.setVisibility(View.GONE);
                        break;
                    case 11:
                        radFasterGroup.setVisibility(View.VISIBLE);
                        radRotate.setVisibility(View.GONE);
                        radColorGroup.setVisibility(View.GONE);
                        radSettingsGroup.setVisibility(View.GONE);
                        break;
                    default:
                        seekbar.setVisibility(View.GONE);
                        radFasterGroup.setVisibility(View.GONE);
                        txtseekbar.setVisibility(View.GONE);
                        radColorGroup.setVisibility(View.GONE);
                        radSettingsGroup.setVisibility(View.GONE);
                        radRotate.setVisibility(View.GONE);
                        break;
                }
            }
        };
        recyclerView = findViewById(R.id.recycle_item_list);
        // A horizontal, non-reversed list, so the items scroll sideways in the order they are
        // added below.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(filterAdapter);
        // Display order differs from code order. The \n in a label splits it over two lines in the
        // item.
        videoeditor_item temp = new videoeditor_item("Black&\nWhite", 6);
        items.add(temp);
        temp = new videoeditor_item("Rotate", 5);
        items.add(temp);
        temp = new videoeditor_item("Brighter", 3);
        items.add(temp);
        temp = new videoeditor_item("Contrast", 8);
        items.add(temp);
        temp = new videoeditor_item("Gamma\nCorrect", 10);
        items.add(temp);
        temp = new videoeditor_item("Water\nMark", 9);
        items.add(temp);
        temp = new videoeditor_item("Faster\nSlower", 11);
        items.add(temp);
        temp = new videoeditor_item("Sharpen", 7);
        items.add(temp);
        temp = new videoeditor_item("Sepia", 4);
        items.add(temp);
        temp = new videoeditor_item("Tone\nFilter", 2);
        items.add(temp);
        // The extra keys must match the ones the launching activity puts in. A missing string
        // extra leaves its field null, and the watermark code calls equals on FileName and
        // Location, so both need values when that filter is used.
        inputItem = new SquareViewItem();
        inputItem.AbsolutePath = intent.getStringExtra("sqItem.AbsolutePath");
        inputItem.IsUri = intent.getBooleanExtra("sqItem.IsUri", false);
        String uristr = intent.getStringExtra("sqItem.uri");
        // The uri field is the input the Q route opens. The other routes locate the input through
        // FileName (document tree) or AbsolutePath (pre-Q).
        inputItem.uri = Uri.parse(uristr);
        inputItem.IsExternal = intent.getBooleanExtra("sqItem.IsExternal", false);
        inputItem.FileName = intent.getStringExtra("sqItem.FileName");
        inputItem.Location = intent.getStringExtra("sqItem.Location");
        editorimageView = findViewById(R.id.editorimageView);
        // Preview options: cache every variant on disk, show a dark grey drawable while loading,
        // skip the fade-in, and decode with full ARGB_8888 colour.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);
        requestOptions.placeholder(new ColorDrawable(Color.DKGRAY));
        requestOptions.dontAnimate();
        requestOptions.format(DecodeFormat.PREFER_ARGB_8888);
        // Both callbacks return false, so Glide carries on with its own handling: it shows the
        // loaded image, or the red error drawable set below.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                Drawable imageResource = resource;
                return false;
            }
        };
        // The preview loads from AbsolutePath, not from uri.
        RequestBuilder<Drawable> builder = Glide.with(mContext).load(inputItem.AbsolutePath).listener(listener).apply(requestOptions).error(new ColorDrawable(Color.RED));
        builder.into(editorimageView);

        progressbar = findViewById(R.id.progressBar);
        btnApply = findViewById(R.id.btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            // Turns the selected code into composer settings, picks an output route and starts
            // encoding. Any Throwable raised on the way ends in the catch at the bottom, which
            // logs it and shows a toast. Apply stays enabled in that case, because disabling it is
            // the last step.
            @Override
            public void onClick(View view) {

                try {
                    if (selectedFilterType != 1) {
                        switch (selectedFilterType) {
                            case 2: //tone
                                selectedfilter = new GlToneFilter();
                                break;
                            case 3: //exposure
                                selectedfilter = new GlExposureFilter();
                                ((GlExposureFilter) selectedfilter).exposure = (float) seekbar.getProgress() / 100f;
                                break;
                            case 4: //sepia
                                selectedfilter = new GlSepiaFilter();
                                break;
                            case 5: //rotate
                                selectedfilter = new GlFilter();
                                RadioButton radNone = findViewById(R.id.radNone);
                                RadioButton rad90 = findViewById(R.id.rad90);
                                RadioButton rad180 = findViewById(R.id.rad180);
                                RadioButton rad270 = findViewById(R.id.rad270);
                                RadioGroup radiogroup = findViewById(R.id.radRotate);
                                // Only the 90, 180 and 270 buttons assign rotate. Any other choice
                                // leaves the field's current value, which is NORMAL unless an
                                // earlier Apply changed it.
                                int checkedRotationId = radiogroup.getCheckedRadioButtonId();
                                if (checkedRotationId == rad90.getId()) {
                                    rotate = Rotation.ROTATION_90;
                                } else if (checkedRotationId == rad180.getId()) {
                                    rotate = Rotation.ROTATION_180;
                                } else if (checkedRotationId == rad270.getId()) {
                                    rotate = Rotation.ROTATION_270;
                                }
                                break;
                            case 6: //grayscale
                                selectedfilter = new GlGrayScaleFilter();
                                break;
                            case 7: //sharpen
                                selectedfilter = new GlSharpenFilter();
                                ((GlSharpenFilter) selectedfilter).sharpness = (float) seekbar.getProgress() / 20f;
                                break;
                            case 8: //contrast
                                selectedfilter = new GlContrastFilter();
                                ((GlContrastFilter) selectedfilter).contrast = (float) seekbar.getProgress() / 100f;
                                break;
                            case 9: //watermark
                                // Builds the watermark text from the settings group. Both: the
                                // file name (or the default text if the name is empty), then a
                                // newline and the location if it is not empty. For example, file
                                // a.mp4 with location X gives the two lines a.mp4 and X. GPS: the
                                // location alone, or empty text. Any other choice: the file name,
                                // or the default text.
                                RadioButton radBoth = findViewById(R.id.radBoth);
                                RadioButton radGps = findViewById(R.id.radGPS);
                                RadioButton radDateTime = findViewById(R.id.radDateTime);
                                int checkedWatermarkTextId = radSettingsGroup.getCheckedRadioButtonId();
                                String watermarkStr = "Motion Detection";
                                if (checkedWatermarkTextId == radBoth.getId()) {
                                    if (!inputItem.FileName.equals("")) {
                                        watermarkStr = inputItem.FileName;
                                    }
                                    if (!inputItem.Location.equals("")) {
                                        watermarkStr += "\n" + inputItem.Location;
                                    }
                                } else if (checkedWatermarkTextId == radGps.getId()) {
                                    if (!inputItem.Location.equals("")) {
                                        watermarkStr = inputItem.Location;
                                    } else {
                                        watermarkStr = "";
                                    }
                                } else {
                                    if (!inputItem.FileName.equals("")) {
                                        watermarkStr = inputItem.FileName;
                                    }
                                }
                                // The colour defaults to yellow, and white or black replace it.
                                // Alpha 200 of 255 leaves the text about 78% opaque.
                                int checkedColorId = radColorGroup.getCheckedRadioButtonId();
                                RadioButton radBlack = findViewById(R.id.radBlack);
                                RadioButton radWhite = findViewById(R.id.radWhite);
                                RadioButton radYellow = findViewById(R.id.radYellow);
                                int opacity = 200;
                                int color = Color.argb(opacity, 255, 255, 0);
                                if (checkedColorId == radWhite.getId()) {
                                    color = Color.argb(opacity, 255, 255, 255);
                                } else if (checkedColorId == radBlack.getId()) {
                                    color = Color.argb(opacity, 0, 0, 0);
                                }
                                // Each newline-separated part becomes one drawn line, so the Both
                                // choice can produce two lines.
                                String[] strArr = watermarkStr.split("\n");
                                Bitmap tempBitmap;
                                Canvas tempCanvas;
                                Paint mTextPaint;

                                float fontSize = 54f;
                                mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                                mTextPaint.setTextSize(fontSize);
                                mTextPaint.setFakeBoldText(true);
                                mTextPaint.setColor(color);
                                mTextPaint.setTextAlign(Paint.Align.LEFT);
                                // ascent() is negative, so baseline is the positive distance from
                                // the top of a line down to where its glyphs sit. Descent plus one
                                // baseline per line gives the text height.
                                float baseline = -mTextPaint.ascent();
                                int width = (int) (mTextPaint.measureText(strArr[0]) + 0.5f);
                                int height = (int) (mTextPaint.descent() + strArr.length * baseline + 0.5f);
                                // The bitmap is as wide as the first line only, and its height is
                                // the computed height times the number of lines. With two lines
                                // that is twice (descent + 2 × baseline). An empty watermark
                                // measures 0 wide, which Bitmap.createBitmap rejects; the outer
                                // catch then logs it, tells the user, and no composition starts.
                                tempBitmap = Bitmap.createBitmap(width, height * strArr.length, Bitmap.Config.ARGB_8888);
                                tempCanvas = new Canvas(tempBitmap);
                                for (int line = 0; line < strArr.length; ++line) {
                                    String tmpstr = strArr[line];
                                    // Lines are drawn 70.2 pixels apart. The first starts one
                                    // baseline down, so its tallest glyphs begin at the bitmap's
                                    // top edge.
                                    tempCanvas.drawText(tmpstr, 0, line * 70.2f + baseline, mTextPaint);
                                }
                                // The finished bitmap becomes the overlay image of a
                                // GlWatermarkFilter.
                                selectedfilter = new GlWatermarkFilter(tempBitmap);
                                break;
                            case 10: //gamma
                                selectedfilter = new GlGammaFilter();
                                ((GlGammaFilter) selectedfilter).gamma = (float) seekbar.getProgress() / 100f;
                                break;
                            case 11: //time
                                selectedfilter = new GlFilter();
                                RadioButton radFasterNone = findViewById(R.id.radFasterNone);
                                RadioButton radfaster2 = findViewById(R.id.radfaster2);
                                RadioButton radfaster4 = findViewById(R.id.radfaster4);
                                RadioButton radfaster8 = findViewById(R.id.radfaster8);
                                RadioButton radfasterX05 = findViewById(R.id.radfasterX05);
                                RadioButton radfasterX025 = findViewById(R.id.radfasterX025);
                                RadioButton radfasterX0125 = findViewById(R.id.radfasterX0125);
                                // Maps each button to a factor from 0.125 to 8. radFasterNone, or
                                // no checked button, leaves the field's current value.
                                int checkedSpeedId = radFasterGroup.getCheckedRadioButtonId();
                                if (checkedSpeedId == radfaster2.getId()) {
                                    timeScale = 2f;
                                } else if (checkedSpeedId == radfaster4.getId()) {
                                    timeScale = 4f;
                                } else if (checkedSpeedId == radfaster8.getId()) {
                                    timeScale = 8f;
                                } else if (checkedSpeedId == radfasterX05.getId()) {
                                    timeScale = 0.5f;
                                } else if (checkedSpeedId == radfasterX025.getId()) {
                                    timeScale = 0.25f;
                                } else if (checkedSpeedId == radfasterX0125.getId()) {
                                    timeScale = 0.125f;
                                }
                                break;
                        }
                        String inputFileName = inputItem.FileName;
                        // Defaults used when metadata cannot be read: 1920×1080, 10,000,000 bit/s
                        // and no rotation tag.
                        int width = 1920;
                        int height = 1080;
                        int bitrate = 10000000;

                        int rotation = 0;

                        // Values are parsed in the order width, height, rotation, bitrate.
                        // extractMetadata can return null, and the first value that fails to parse
                        // jumps to the catch, so later values keep their defaults. For example, a
                        // file with no bitrate tag keeps its real size and rotation but is encoded
                        // at 10,000,000.
                        try {
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            mediaMetadataRetriever.setDataSource(mContext, Uri.parse(inputItem.AbsolutePath));
                            width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            rotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                            bitrate = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        // Document-tree route: the input and the output both live in the tree
                        // stored under UriDir.
                        if (IsSaveOnExternal) {
                            int extensionIndex = inputItem.FileName.lastIndexOf(".");
                            if (IsSaveOnExternal) {
                                if (mContext == null) {
                                    mContext = MotionApplication.context;
                                }
                                // Here outputFullVideoName joins the tree URI text and a
                                // timestamp. It is only written to the log on completion.
                                String tree = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
                                Uri treeUri = tree.equals("") ? null : Uri.parse(tree);
                                String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
                                outputFullVideoName = treeUri + timeStamp + extension;
                            } else {
                                outputFullVideoName = inputItem.FileName.substring(0, extensionIndex) + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + extension;
                            }
                            // The input is found by file name among the tree's direct children and
                            // opened read-only. The output is a new document from
                            // getOutputMediaDocFile, opened for writing. Any failure is only
                            // logged, and a descriptor that is still null then makes the
                            // Mp4Composer line throw into the outer catch.
                            try {
                                String inputTree = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
                                DocumentFile inputFile = DocumentFile.fromTreeUri(mContext, inputTree.equals("") ? null : Uri.parse(inputTree)).findFile(inputFileName);
                                inputpfd = getApplicationContext().getContentResolver().openFileDescriptor(inputFile.getUri(), "r");
                                outputFile = getOutputMediaDocFile(mContext);
                                outputpfd = getApplicationContext().getContentResolver().openFileDescriptor(outputFile.getUri(), "w");
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }
                            progressbar.setVisibility(View.VISIBLE);

                            // The composer is set up the same way in all three routes. Only the
                            // source and target differ, plus the fill mode in the pre-Q route.
                            Mp4Composer composer = new Mp4Composer(inputpfd.getFileDescriptor(), outputpfd.getFileDescriptor());
                            composer.filter = selectedfilter;
                            composer.flipVertical = false;
                            composer.flipHorizontal = false;
                            composer.listener = new Mp4Composer.Listener() {
                                @Override
                                public void onProgress(double progress) {
                                    // Progress is multiplied by 100 and truncated, so 0.257 shows
                                    // as 25.
                                    progressbar.setProgress((int) (progress * 100));
                                }

                                @Override
                                public void onCurrentWrittenVideoTime(long timeUs) {

                                }

                                @Override
                                public void onCompleted() {
                                    Log.i(TAG, "onCompleted()");
                                    try {
                                        Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);
                                        Intent intent1 = new Intent();
                                        intent1.setData(Uri.parse("Result to be returned...."));
                                        intent1.putExtra("POSITION", 0);
                                        setResult(RESULT_OK, intent1);
                                        if (outputpfd != null) {
                                            outputpfd.close();
                                        }
                                        if (inputpfd != null) {
                                            inputpfd.close();
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, ex.toString());
                                    }
                                    finish();
                                }

                                @Override
                                public void onFailed(Exception exception) {
                                    Log.e(TAG, "onFailed(): " + exception.toString());
                                    if (outputFile.exists()) {
                                        outputFile.delete();
                                    }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            btnApply.setEnabled(true);
                                            ToastMe("Applying Filter failed");
                                        }
                                    });
                                }
                            };
                            // Any speed other than 1 is passed to the composer together with mute
                            // = true. At 1, timeScale is not set and mute stays false.
                            if (timeScale == 1f) {
                                composer.mute = false;
                            } else {
                                composer.timeScale = timeScale;
                                composer.mute = true;
                            }
                            // The document-tree and Q routes use PRESERVE_ASPECT_FIT; the pre-Q
                            // route uses PRESERVE_ASPECT_CROP.
                            composer.fillMode = FillMode.PRESERVE_ASPECT_FIT;
                            // Sources tagged 0 or 180 keep width×height and take the user's
                            // rotation. For any other tag: a source wider than 1920 keeps
                            // width×height, and composer.rotation is set to ROTATION_90 only when
                            // rotate is NORMAL. A narrower source gets width and height swapped
                            // plus the user's rotation, so 1280×720 tagged 90 is encoded at
                            // 720×1280.
                            if (rotation == 0 || rotation == 180) {
                                composer.size(width, height);
                                composer.rotation = rotate;
                            } else {
                                if (width > 1920 && width > 1080) {
                                    if (rotate == Rotation.NORMAL) {
                                        composer.rotation = Rotation.ROTATION_90;
                                    }
                                    composer.size(width, height);
                                } else {
                                    composer.rotation = rotate;
                                    composer.size(height, width);
                                }
                            }
                            // The output reuses the source's own bitrate, or the default when it
                            // could not be read.
                            composer.bitrate = bitrate;
                            // start() begins encoding. Results arrive later through the listener
                            // set above.
                            composer.start();
                        } else {
                            // MediaStore route, used on Android Q and later when the document-tree
                            // option is off.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                // By default the output goes to Movies/MDU. On releases after Q,
                                // turning chkSaveOnSubDirectory off gives Movies/$MDU instead.
                                String relativePath = Environment.DIRECTORY_MOVIES + File.separator + "MDU";
                                if (!mSharedPreferences.getBoolean("chkSaveOnSubDirectory", true)) {
                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                                        relativePath = Environment.DIRECTORY_MOVIES + File.separator + '$' + "MDU";
                                    }
                                }
                                ContentValues values = new ContentValues();
                                // DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds,
                                // both taken from this one clock read. IS_PENDING 1 keeps the row
                                // marked as pending while the composer writes to it.
                                long dateTakenValue = System.currentTimeMillis();

                                // The display name is the getDateStamp text plus .mp4, so two
                                // saves within the same second request the same name.
                                String fullName = getDateStamp() + ".mp4";
                                values.put(MediaStore.MediaColumns.TITLE, fullName);
                                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fullName);
                                values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
                                values.put(MediaStore.MediaColumns.DATE_ADDED, dateTakenValue / 1000);
                                values.put(MediaStore.MediaColumns.DATE_TAKEN, dateTakenValue);
                                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                                resolver = mContext.getContentResolver();
                                Uri collection = null;
                                try {
                                    // Without the MediaStore option the row goes on the primary
                                    // external volume. Any exception in the volume lookup below
                                    // falls back to that same volume.
                                    if (!IsSaveOnExternalMediaStore) {
                                        collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                    } else {
                                        try {
                                            // Prefer the second external volume when there is one
                                            Iterator<String> volumes = MediaStore.getExternalVolumeNames(mContext).iterator();
                                            String volumeName = volumes.next();
                                            if (volumes.hasNext()) {
                                                volumeName = volumes.next();
                                            }
                                            collection = MediaStore.Video.Media.getContentUri(volumeName);
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.toString());
                                            collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                                        }
                                    }
                                    // Insert creates the pending row. Its URI is opened for
                                    // writing and the input's content URI for reading. A failure
                                    // here is only logged, and a null descriptor then throws at
                                    // the Mp4Composer line into the outer catch.
                                    outputUriQ = resolver.insert(collection, values);
                                    outputpfd = resolver.openFileDescriptor(outputUriQ, "w");
                                    inputpfd = resolver.openFileDescriptor(inputItem.uri, "r");
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.toString());
                                }
                                progressbar.setVisibility(View.VISIBLE);

                                // Same composer setup as the document-tree route, but writing into
                                // the inserted MediaStore row.
                                Mp4Composer composer = new Mp4Composer(inputpfd.getFileDescriptor(), outputpfd.getFileDescriptor());
                                composer.filter = selectedfilter;
                                composer.flipVertical = false;
                                composer.flipHorizontal = false;
                                composer.listener = new Mp4Composer.Listener() {
                                    @Override
                                    public void onProgress(double progress) {
                                        progressbar.setProgress((int) (progress * 100));
                                    }

                                    @Override
                                    public void onCurrentWrittenVideoTime(long timeUs) {

                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.i(TAG, "onCompleted()");
                                        try {
                                            // The same ContentValues are sent back with IS_PENDING
                                            // set to 0, which publishes the finished video in the
                                            // collection. This route names no file path, so no
                                            // further row or scan is asked for.
                                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                                            resolver.update(outputUriQ, values, null, null);
                                            if (outputFullVideoName != null) exportMp4ToGallery(getApplicationContext(), outputFullVideoName);
                                            Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.toString());
                                        }
                                        // The result is sent and the activity finishes even if
                                        // publishing the row threw, since that catch only logs.
                                        Intent intent1 = new Intent();
                                        intent1.setData(Uri.parse("Result to be returned...."));
                                        intent1.putExtra("POSITION", 0);
                                        setResult(RESULT_OK, intent1);
                                        finish();
                                    }

                                    @Override
                                    public void onFailed(Exception exception) {
                                        try {
                                            Log.e(TAG, "onFailed(): " + exception.toString());
                                            if (outputUriQ != null) {
                                                resolver.delete(outputUriQ, null, null);
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.toString());
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnApply.setEnabled(true);
                                                ToastMe("Applying Filter failed");
                                            }
                                        });
                                    }
                                };
                                // The speed and size rules match the document-tree route exactly.
                                if (timeScale == 1f) {
                                    composer.mute = false;
                                } else {
                                    composer.timeScale = timeScale;
                                    composer.mute = true;
                                }
                                composer.fillMode = FillMode.PRESERVE_ASPECT_FIT;
                                if (rotation == 0 || rotation == 180) {
                                    composer.size(width, height);
                                    composer.rotation = rotate;
                                } else {
                                    if (width > 1920 && width > 1080) {
                                        if (rotate == Rotation.NORMAL) {
                                            composer.rotation = Rotation.ROTATION_90;
                                        }
                                        composer.size(width, height);
                                    } else {
                                        composer.rotation = rotate;
                                        composer.size(height, width);
                                    }
                                }
                                composer.bitrate = bitrate;
                                composer.start();
                            } else {
                                // Before Q the output is a plain file in an MDU folder at the
                                // external storage root, named by getDateStamp. The composer takes
                                // both the input and output as path strings.
                                String rootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "MDU" + File.separator;
                                outputFullVideoName = rootPath + getDateStamp() + ".mp4";
                                String inputFileNameforoutput = inputItem.AbsolutePath;

                                File output = new File(outputFullVideoName);

                                progressbar.setVisibility(View.VISIBLE);

                                Mp4Composer composer = new Mp4Composer(inputItem.AbsolutePath, output.getPath());
                                composer.filter = selectedfilter;
                                composer.flipVertical = false;
                                composer.flipHorizontal = false;
                                composer.listener = new Mp4Composer.Listener() {
                                    @Override
                                    public void onProgress(double progress) {
                                        progressbar.setProgress((int) (progress * 100));
                                    }

                                    @Override
                                    public void onCurrentWrittenVideoTime(long timeUs) {

                                    }

                                    @Override
                                    public void onCompleted() {
                                        Log.i(TAG, "onCompleted()");
                                        Log.i(TAG, "SAVED VIDEO PATH: " + outputFullVideoName);
                                        Intent intent1 = new Intent();
                                        intent1.setData(Uri.parse("Result to be returned...."));
                                        intent1.putExtra("POSITION", 0);
                                        setResult(RESULT_OK, intent1);
                                        finish();
                                    }

                                    @Override
                                    public void onFailed(Exception exception) {
                                        Log.e(TAG, "onFailed(): " + exception.toString());
                                        // Deletes the partial file at the output path if it was
                                        // created.
                                        File outtmpfile = new File(outputFullVideoName);
                                        if (outtmpfile.exists()) {
                                            outtmpfile.delete();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                btnApply.setEnabled(true);
                                                ToastMe("Applying Filter failed");
                                            }
                                        });
                                    }
                                };
                                if (timeScale == 1f) {
                                    composer.mute = false;
                                } else {
                                    composer.timeScale = timeScale;
                                    composer.mute = true;
                                }
                                // CROP here, where the other two routes use FIT.
                                composer.fillMode = FillMode.PRESERVE_ASPECT_CROP;
                                if (rotation == 0 || rotation == 180) {
                                    composer.size(width, height);
                                    composer.rotation = rotate;
                                } else {
                                    if (width > 1920 && width > 1080) {
                                        if (rotate == Rotation.NORMAL) {
                                            composer.rotation = Rotation.ROTATION_90;
                                        }
                                        composer.size(width, height);
                                    } else {
                                        composer.rotation = rotate;
                                        composer.size(height, width);
                                    }
                                }
                                composer.bitrate = bitrate;
                                composer.start();
                            }
                        }
                        // Reached only after start() returns without throwing. Apply then stays
                        // disabled until onFailed re-enables it; on success the activity finishes
                        // instead.
                        btnApply.setEnabled(false);
                    }
                } catch (Throwable th) {
                    Log.e(TAG, th.toString());
                    ToastMe("Applying Filter failed");
                }
            }
        });
        // Assigned after the listeners above were created, but before any click can run them.
        seekbar = findViewById(R.id.seekBarEditor);
        seekbar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        txtseekbar.setVisibility(View.VISIBLE);
                        txtseekbar.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
        // Starts at 0. The filter click listener sets it to 35 whenever it shows the slider.
        txtseekbar = findViewById(R.id.txtseekbar);
        txtseekbar.setText("0");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows a long toast through the application context and logs the same text at error level,
     * but only while the activity is not finishing. Any exception is swallowed, so failure paths
     * can call this without risk of a further throw.
     */
    public void ToastMe(String str) {
        try {
            if (!this.isFinishing()) {
                Context applicationcontext = getApplicationContext();
                Toast.makeText(applicationcontext, str, Toast.LENGTH_LONG).show();
                Log.e(TAG, str);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates a new video/mp4 document, named by getDateStamp, in the tree stored under UriDir.
     * With no stored tree it switches the external-save preference off with a synchronous commit,
     * asks the user by toast to pick the folder again, and returns null. The caller's getUri()
     * call then throws into its own catch.
     */
    public DocumentFile getOutputMediaDocFile(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tree = sharedPrefs.getString("UriDir", "");
        Uri treeUri = tree.equals("") ? null : Uri.parse(tree);
        if (treeUri == null) {
            mSharedPreferences.edit().putBoolean("checkBoxSaveOnExternal", false).commit();
            ToastMe(getResources().getString(R.string.reselect_external_directory));
            return null;
        }
        DocumentFile externalfile = DocumentFile.fromTreeUri(context, treeUri);
        return externalfile.createFile("video/mp4", getDateStamp() + ".mp4");
    }

    public static void exportMp4ToGallery(Context context, String filePath) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, filePath);
        context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
    }

    /**
     * Prefixes KVR- to the current local time written as year-month-day-hour-minute-second joined
     * by hyphens. Locale.US keeps the digits ASCII whatever the device language, and the
     * resolution is one second.
     */
    @NonNull
    public String getDateStamp() {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US)
                .format(new Date());
        return "KVR-" + timeStamp;
    }
}
