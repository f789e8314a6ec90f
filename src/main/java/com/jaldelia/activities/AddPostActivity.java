/*
 * Composes a post and sends it to "posts/add". The color and pattern buttons cycle through the
 * themes, clear any photo and redraw the preview. The photo button opens ImageSearchActivity with
 * the current text, and a shared image is copied and passed to CropImageActivity. Either result
 * comes back through onActivityResult as a file path, which BitmapUtils decodes off the main
 * thread into photo. sendPost reads the location, shows a blocking overlay and picks an image or
 * plain request depending on whether photo is set; sendPostCallback hides the overlay and either
 * finishes or shows the server's message.
 */
package com.jaldelia.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.jaldelia.httpclient.MasqHttpClient;
import com.jaldelia.interfaces.ILoadImageCallback;
import com.jaldelia.interfaces.IMasqHttpCallback;
import com.jaldelia.managers.GPSTrackerManager;
import com.jaldelia.utils.BaseFragmentActivity;
import com.jaldelia.utils.BitmapUtils;
import com.jaldelia.utils.ColorHelper;
import com.jaldelia.utils.DataHandler;
import com.social.masq.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Writes a new post: a text on the chosen color and pattern, or on a photo from the image search
 * or from a shared image. Finishes with RESULT_OK once the server accepts the post.
 */
public class AddPostActivity extends BaseFragmentActivity {

    /**
     * onActivityResult does not check which of these two requests returned; both are handled the
     * same way.
     */
    private static final int IMAGE_SEARCH_REQUEST_CODE = 1;
    private static final int CROP_IMAGE_REQUEST_CODE = 2;

    private EditText postText;
    private ImageView postImage;
    private View loadingHolder;
    private ImageView loadingImage;
    private AnimationDrawable loadingAnimation;

    /**
     * Both are 1-based, as ColorHelper expects.
     */
    private int color = 1;
    private int pattern = 1;
    /**
     * Decoded photo of the post; while it is non-null, sendPost uploads an image post. Choosing a
     * color or pattern sets it back to null.
     */
    private Bitmap photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_post);

        postText = (EditText) findViewById(R.id.add_post_text);
        postImage = (ImageView) findViewById(R.id.add_post_image);
        loadingHolder = findViewById(R.id.sending_post_loading_holder);
        loadingImage = (ImageView) findViewById(R.id.sending_post_loading_image);
        // The layout's image must hold an AnimationDrawable, or this cast throws.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        // The overlay consumes taps while a post is being sent.
        loadingHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Hidden until sendPost calls showLoading.
        loadingHolder.setVisibility(View.GONE);
        // Paints the preview with the starting color 1 and pattern 1.
        showTheme();

        findViewById(R.id.btn_post_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps through the colors 1..postColorCount and starts again at 1.
                color = color % ColorHelper.postColorCount + 1;
                // Without a photo the next send is a plain text post in the chosen theme.
                photo = null;
                showTheme();
            }
        });

        findViewById(R.id.btn_post_pattern).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cycling as the color: with a count of 4, pattern 4 becomes 4 % 4 + 1 = 1.
                pattern = pattern % ColorHelper.postPatternCount + 1;
                photo = null;
                showTheme();
            }
        });

        findViewById(R.id.btn_post_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddPostActivity.this, ImageSearchActivity.class);
                // This extra sets ImageSearchActivity's mode and is separate from the request code
                // given to startActivityForResult.
                intent.putExtra("requestCode", ImageSearchActivity.GOOGLE_JSON_API);
                // The trimmed post text becomes the search query, and it may be empty.
                intent.putExtra("searchText", postText.getText().toString().trim());
                startActivityForResult(intent, IMAGE_SEARCH_REQUEST_CODE);
            }
        });

        findViewById(R.id.btn_send_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });

        // If both extras are present, only "text" is used.
        if (getIntent().hasExtra("text")) {
            postText.setText(getIntent().getStringExtra("text"));
        } else if (getIntent().hasExtra("image")) {
            // The "image" extra holds a Uri string.
            cropSharedImage(Uri.parse(getIntent().getStringExtra("image")));
        }
    }

    /**
     * The crop overwrites the file it is given, so the shared image is first copied to a new
     * file of this app's.
     */
    private void cropSharedImage(Uri image) {
        // A new timestamped file in the pictures folder that does not exist yet.
        String path = BitmapUtils.getOutputMediaFileUri(BitmapUtils.MEDIA_TYPE_IMAGE).getPath();
        try {
            InputStream in = getContentResolver().openInputStream(image);
            OutputStream out = new FileOutputStream(path);
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            byte buffer[] = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            // Any failure to open, read or write ends here with a toast, and the crop is not
            // started.
            e.printStackTrace();
            Toast.makeText(this, R.string.no_image_found, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, CropImageActivity.class);
        // CropImageActivity reads the file from "filePath" and answers with the request code
        // CROP_IMAGE_REQUEST_CODE.
        intent.putExtra("filePath", path);
        startActivityForResult(intent, CROP_IMAGE_REQUEST_CODE);
    }

    /**
     * Sets the pattern drawable as the image and the color as its background, which replaces any
     * photo bitmap in the preview.
     */
    private void showTheme() {
        postImage.setImageDrawable(ColorHelper.getPostDrawable(pattern, this));
        postImage.setBackgroundColor(ColorHelper.getPostColor(color, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the image search and the crop answer with the saved file in "image-path".
        if (resultCode == RESULT_OK && data != null && data.hasExtra("image-path")) {
            // Decodes at a size whose sides stay at least the screen width, then answers through
            // loadImageCallback on the main thread.
            BitmapUtils.loadImageFile(this, data.getStringExtra("image-path"), loadImageCallback);
        }
    }

    /**
     * onFinish makes the bitmap the post's photo. onError leaves the earlier photo or theme in
     * place.
     */
    private ILoadImageCallback loadImageCallback = new ILoadImageCallback() {
        @Override
        public void onFinish(Bitmap bitmap) {
            photo = bitmap;
            postImage.setImageBitmap(bitmap);
        }

        @Override
        public void onError() {
            Toast.makeText(AddPostActivity.this, R.string.no_image_found, Toast.LENGTH_LONG).show();
        }
    };

    private void sendPost() {
        // Text that is empty or only whitespace stops the send before any location read or network
        // call.
        String text = postText.getText().toString().trim();
        if (text.equals("")) {
            Toast.makeText(this, R.string.you_must_write_something, Toast.LENGTH_LONG).show();
            return;
        }

        GPSTrackerManager gps = GPSTrackerManager.getInstance();
        // Refreshes the cached latitude and longitude; the returned Location is not used. With no
        // known location, both values are 0.
        gps.getLocation();
        // Both callback methods hide the overlay again, whether the request succeeded or failed.
        showLoading();

        // A photo post goes to the upload server with the bitmap among its data; the color and
        // pattern travel with both kinds.
        if (photo != null) {
            // The values stay typed here (Integer, Double, Bitmap); the plain request below sends
            // them all as strings.
            List<Pair<String, Object>> data = new ArrayList<Pair<String, Object>>();
            data.add(new Pair<String, Object>("text", text));
            data.add(new Pair<String, Object>("color", color));
            data.add(new Pair<String, Object>("pattern", pattern));
            data.add(new Pair<String, Object>("lat", gps.getLatitude()));
            data.add(new Pair<String, Object>("lon", gps.getLongitude()));
            data.add(new Pair<String, Object>("image", photo));
            MasqHttpClient.getInstance().sendPostImageRequest(getClass().getSimpleName(), "posts/add", data, sendPostCallback);
        } else {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("text", text));
            params.add(new BasicNameValuePair("color", String.valueOf(color)));
            params.add(new BasicNameValuePair("pattern", String.valueOf(pattern)));
            params.add(new BasicNameValuePair("lat", Double.toString(gps.getLatitude())));
            params.add(new BasicNameValuePair("lon", Double.toString(gps.getLongitude())));
            MasqHttpClient.getInstance().sendRequest(getClass().getSimpleName(), "POST", "posts/add", params, sendPostCallback);
        }
    }

    /**
     * Kept in a field: the http client holds callbacks weakly.
     */
    private IMasqHttpCallback sendPostCallback = new IMasqHttpCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            hideLoading();
            // A reply with success false keeps the activity open with the server's "flash" text,
            // so the user can edit and send again.
            if (DataHandler.getAsBoolean(response, "success")) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(AddPostActivity.this, DataHandler.getAsString(response, "flash"), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFail() {
            hideLoading();
            // Shown when the request itself fails, as opposed to the server refusing the post.
            Toast.makeText(AddPostActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
        }
    };

    private void showLoading() {
        loadingHolder.setVisibility(View.VISIBLE);
        loadingAnimation.start();
    }

    private void hideLoading() {
        loadingHolder.setVisibility(View.GONE);
        loadingAnimation.stop();
    }
}
