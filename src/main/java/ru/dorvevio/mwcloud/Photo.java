/*
 * Shows a single image. The content URI arrives as the "photo_uri" intent extra. LoadPhotoTask
 * opens and decodes it off the main thread and puts the bitmap into photoView when it finishes.
 * The bitmap passes from the background step to the UI step through the task's image field, so a
 * failed decode leaves the view unchanged.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileDescriptor;

public class Photo extends AppCompatActivity {

    private ImageView photoView;
    private Uri linkPhoto = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        photoView = findViewById(R.id.photoView);
        // Получаем ссылку на изображение
        Intent intent = getIntent();
        linkPhoto = Uri.parse(intent.getStringExtra("photo_uri"));
        //Загрузка изображения
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The photo is loaded only on API level 21 or higher; on older devices the view stays
            // empty.
            if (linkPhoto != null) {
                loadPhoto();
            }
        }
    }

    private void loadPhoto() {
        try {
            // The URI travels to the task as a string and is parsed again inside the background
            // step.
            new LoadPhotoTask().execute(linkPhoto.toString());
        } catch (Exception e) {
        }
    }

    private class LoadPhotoTask extends AsyncTask<String, Integer, Boolean> {

        Bitmap image;

        @Override
        protected Boolean doInBackground(String... params) {
            // This always reports true. Success is judged in onPostExecute by whether image was
            // set.
            image = getBitmapFromUri(Uri.parse(params[0]));
            return true;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onProgressUpdate(Integer... values) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (image != null) {
                photoView.setImageBitmap(image);
            }
        }

        /**
         * Opens the URI read-only through the content resolver and decodes the whole image at full
         * size. Any exception, such as a missing file or a permission denial, yields null.
         */
        private Bitmap getBitmapFromUri(Uri uri) {
            Bitmap image = null;
            try (ParcelFileDescriptor parcelFileDescriptor =
                        getContentResolver().openFileDescriptor(uri, "r")) {
                FileDescriptor fileDescriptor =
                        parcelFileDescriptor.getFileDescriptor();
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            } catch (Exception e) {
                image = null;
            }
            return image;
        }
    }
}
