/*
 * Covers the photo side of a new post. In the first test a path comes back from the image search
 * and the JPEG is uploaded with the text. In the second, shares from another app go through
 * MainActivity and Home into AddPostActivity: shared text fills the box, and a shared image goes
 * on to CropImageActivity. Stub images are copied to temp files first, so the app is handed paths
 * outside the stub directory.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.jaldelia.AppTestCase;
import com.social.masq.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The photo side of a new post: from the image search or a share, then the upload. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPostPhotoTest extends AppTestCase {

    /**
     * createTempFile has already made an empty file at that path, so the copy needs
     * REPLACE_EXISTING or it would fail because the target exists.
     */
    private static File copyOf(String image) throws Exception {
        File f = File.createTempFile("picked", ".jpg");
        Files.copy(STUB_DIR.resolve("images").resolve(image), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    @Test
    public void aPhotoFromTheSearchIsUploadedWithTheText() throws Exception {
        login("alice");
        // Built with no extras; the login before it has stored the user's keys, which the upload
        // needs.
        AddPostActivity add = Robolectric.buildActivity(AddPostActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.add_post_text)).setText("the sea");
        add.findViewById(R.id.btn_post_photo).performClick();
        // The photo button starts the search for a result and passes the typed text along as the
        // search words.
        Intent search = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ImageSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("the sea", search.getStringExtra("searchText"));

        ImageView image = add.findViewById(R.id.add_post_image);
        // The drawable shown before the pick is kept, so the wait below can tell when the picked
        // photo has replaced it.
        Drawable pattern = image.getDrawable();
        // The picked file comes back under "image-path", the same extra the search and crop
        // screens return in their own tests.
        shadowOf(add).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("image-path", copyOf("sea.jpg").getPath()));
        waitUntil("photo", () -> image.getDrawable() != pattern);
        add.findViewById(R.id.btn_send_post).performClick();
        waitUntil("sent", add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        JSONObject post = new JSONObject(client("bob").get("feed/get/0/1")).getJSONArray("posts").getJSONObject(0);
        assertEquals("the sea", post.getString("text"));
        byte[] jpeg;
        // The uploaded photo is fetched back through the URL the server lists for the post.
        try (InputStream in = new URL(post.getString("photo_src")).openStream()) {
            jpeg = in.readAllBytes();
        }
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // For a byte, %02x prints the unsigned value, so 0xff shows as "ff". ffd8 is the JPEG
        // start-of-image marker, and one assert reports both the marker and the size if it fails.
        assertEquals("ffd8 240x240", String.format("%02x%02x", jpeg[0], jpeg[1]) + " " + photo.getWidth() + "x" + photo.getHeight());
    }

    /**
     * Follows the route a share takes: MainActivity is only created and starts Home, and Home,
     * once its feed is loaded, starts AddPostActivity for a result. Each screen is built from the
     * intent the one before it started.
     */
    private AddPostActivity openShared(Intent share) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, share).create().get();
        HomeActivity home = startHome(shadowOf(main).getNextStartedActivity());
        Intent add = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AddPostActivity.class, add).setup().get();
    }

    @Test
    public void aSharedTextFillsThePostAndASharedImageGoesToTheCrop() throws Exception {
        login("alice");
        AddPostActivity add = openShared(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        assertEquals("shared words", ((EditText) add.findViewById(R.id.add_post_text)).getText().toString());

        File image = copyOf("tree.jpg");
        // A second share, this time an image; the new AddPostActivity must start the crop at once.
        add = openShared(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        Intent crop = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop screen gets a file with exactly the shared image's bytes.
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(Path.of(crop.getStringExtra("filePath"))));
    }
}
