/*
 * Static helpers for media picked through an Intent, for converting and scaling bitmaps, for
 * reading streams and for null-tolerant equality. getFileName turns a picked file or content Uri
 * into a filesystem path, querying the MediaStore data column that getProjectionForMediaType
 * selects. getPhotoOrientation first asks the content provider for an orientation column; only
 * when that fails does it read EXIF from the path getFileName returns. The bitmap helpers stand
 * apart from that path and return either new or reused Bitmap objects, as noted per method.
 */
package com.fenvovex.fhomeradio.common.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Utils {

    /**
     * Selects which MediaStore data column getFileName queries.
     */
    public static enum MediaType {
        VIDEO, IMAGE, AUDIO;
    }

    private Utils() {
        super();
    }

    /**
     * Maps each media type to its MediaStore DATA column name. A null argument throws
     * NullPointerException in the switch and never reaches the null return.
     */
    public static String getProjectionForMediaType(final MediaType mediaType) {
        switch (mediaType) {
            case VIDEO:
                return MediaStore.Video.Media.DATA;
            case IMAGE:
                return MediaStore.Images.Media.DATA;
            case AUDIO:
                return MediaStore.Audio.Media.DATA;
            default:
                break;
        }
        return null;
    }

    /**
     * Returns the path of a file Uri directly and looks one up in the media store for a content
     * Uri. It returns null for a null intent, a missing Uri, any other scheme, an empty result or
     * any exception.
     */
    public static String getFileName(final Intent data, final Context context, final MediaType mediaType) {
		String fileName = null;
        try {
			if (data != null) {
                final Uri data2 = data.getData();
                final String scheme = data2 == null ? null : data2.getScheme();
                if (scheme == null) {
                    fileName = null;
                } else if (scheme.equals("file")) {
					 fileName = data2.getPath();
                } else if (scheme.equals("content")) {
					final String[] projections = { Utils.getProjectionForMediaType(mediaType) };
                    final Cursor cursor = context.getContentResolver().query(data2, projections, null, null, null);
                    try {
                        if (cursor == null || cursor.getCount() == 0) {
                            fileName = null;
                        } else {
                            // Throws when the column is absent, which the outer catch turns into a
                            // null result; only the first row is read.
                            final int column_index = cursor.getColumnIndexOrThrow(projections[0]);
                            cursor.moveToFirst();
                            fileName = cursor.getString(column_index);
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
		} catch (final Exception e) {
			e.printStackTrace();
            return null;
        }
        return fileName;
    }

    /**
     * Returns a rotation in degrees, or 0. The value -1 marks a failed lookup, so a provider
     * answer of 0 is kept and EXIF is not consulted.
     */
    public static int getPhotoOrientation(final Intent data, final Context context, final MediaType mediaType) {
        Cursor cursor = null;
        int result = -1;

        try {
            final Uri uri = data.getData();
            // A null intent, a query that returns null or an empty cursor all end in an exception
            // here, which leaves result at -1.
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            cursor.moveToFirst();
            result = cursor.getInt(0);
        } catch (final Exception e) {
            // something went wrong
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // orientation from Exif
        if (result == -1) {
            final String fileName = Utils.getFileName(data, context, mediaType);
            // With no path the orientation falls back to 0.
            result = fileName == null ? 0 : Utils.getPhotoOrientationFromExif(new File(fileName));
        }

        return result;
    }

    /**
     * Converts the EXIF orientation tag to clockwise degrees: 6 gives 90, 3 gives 180 and 8 gives
     * 270. Any other value yields 0, and so does a missing tag (parseInt of null throws) or an
     * unreadable file.
     */
    public static int getPhotoOrientationFromExif(final File myFile) {
        int orientation = 0;

        try {
            final ExifInterface exif = new ExifInterface(myFile.getAbsolutePath());
            final String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            final int value = Integer.parseInt(orientString);
            switch (value) {
                case 6:
                    orientation = 90;
                    break;
                case 3:
                    orientation = 180;
                    break;
                case 8:
                    orientation = 270;
                    break;
            }
        } catch (final Exception e) {
        }

        return orientation;
    }

    public static Bitmap rotateBitmap(final Bitmap bitmap, final float angle) {
        final Matrix matrix = new Matrix();
        // Filtering smooths the rotated pixels. The new bitmap is sized to fit the rotated bounds,
        // so a 90-degree turn swaps width and height.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reads line by line and appends the system line separator after each line, including the
     * last, so with a "\n" separator "a\nb" becomes "a\nb\n". Returns null if decoding or reading
     * fails. Closing the reader also closes the stream, and that happens either way.
     */
    public static String streamToString(final InputStream stream, final String encoding) {
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        String result = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, encoding));
            String line;
            String newLine = System.getProperty("line.separator");
            if (newLine == null) {
                newLine = "\n";
            }
            while ((line = reader.readLine()) != null) {
                builder.append(line).append(newLine);
            }
            result = builder.toString();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns the drawable's own bitmap when it has one, so the result may be shared with the
     * drawable; otherwise it renders the drawable into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size, such as solid colors, report -1, so they are drawn
        // on a 1x1 canvas.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        // This resets the drawable's bounds to the canvas size, and the drawable keeps those
        // bounds afterwards.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Axes scale independently, so aspect ratio is not kept. For example, 200x100 to 100x100 gives
     * scales of 0.5 and 1.0. The input is recycled unless it is itself returned, so callers must
     * not use bm afterwards.
     */
    public static Bitmap getResizedBitmap(final Bitmap bm, final int newWidth, final int newHeight) {
        final int width = bm.getWidth();
        int outWidth = newWidth;
        final int height = bm.getHeight();
        int outHeight = newHeight;

        // The float cast avoids integer division: 100 / 200 would give 0, while the float version
        // gives 0.5.
        final float scaleWidth = ((float) outWidth) / width;
        final float scaleHeight = ((float) outHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        final Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        final Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }

    public static boolean equals(final Object left, final Object right) {
        // Null-safe equality: two nulls are equal, exactly one null is not, and otherwise
        // left.equals(right) decides.
        return (left != null && right != null && left.equals(right)) || (left == null && right == null);
    }
}
