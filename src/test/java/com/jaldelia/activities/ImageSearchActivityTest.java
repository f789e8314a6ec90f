/*
 * Tests ImageSearchActivity with the GOOGLE_JSON_API request code against the stub server. A
 * starting word fills the grid, and a tap saves a square and returns its path. An empty box is
 * refused, and a word with no images gets a toast. With FLICKR_API the screen is only started.
 */
package com.jaldelia.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;

import com.jaldelia.AppTestCase;
import com.jaldelia.pojos.GoogleImage;
import com.social.masq.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ImageSearchActivityTest extends AppTestCase {

    /**
     * Builds the screen as AddPostActivity would start it, with the words under "searchText".
     */
    private static ImageSearchActivity open(String searchText) {
        return Robolectric.buildActivity(ImageSearchActivity.class, new Intent()
                .putExtra("requestCode", ImageSearchActivity.GOOGLE_JSON_API).putExtra("searchText", searchText)).setup().get();
    }

    @Test
    public void aWordFindsItsImagesAndATapReturnsTheCentredSquare() {
        ImageSearchActivity search = open("cat");
        GridView grid = search.findViewById(R.id.search_image_grid);
        // The stub server answers "cat" with two images, and item 1 is cat-2.jpg.
        waitUntil("results", () -> grid.getAdapter().getCount() == 2);
        assertEquals(true, ((GoogleImage) grid.getAdapter().getItem(1)).getUnescapedUrl().endsWith("/images/cat-2.jpg"));

        // cat-2.jpg is 200x300, so its shorter side makes the saved square 200x200.
        grid.performItemClick(grid.getChildAt(1), 1, 0); // cat-2.jpg, 200x300
        waitUntil("saved", search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size into the options and decodes no pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(shadowOf(search).getResultIntent().getStringExtra("image-path"), size);
        assertEquals("200x200", size.outWidth + "x" + size.outHeight);
    }

    @Test
    public void anEmptyBoxIsRefusedAndAWordWithoutImagesIsTold() {
        ImageSearchActivity search = open("");
        EditText box = search.findViewById(R.id.search_text);
        // Acts as the keyboard's search key with the box still empty.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(search.getString(R.string.you_must_write_something), ShadowToast.getTextOfLatestToast());

        box.setText("dog");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // This toast comes only after the request returns, so the test waits for it.
        waitUntil("no image toast", () -> search.getString(R.string.no_image_found).equals(ShadowToast.getTextOfLatestToast()));

        // The other request code sets up no grid, so a starting text searches nothing.
        Robolectric.buildActivity(ImageSearchActivity.class, new Intent()
                .putExtra("requestCode", ImageSearchActivity.FLICKR_API).putExtra("searchText", "cat")).setup();
    }
}
