/*
 * Turns an image URI into a 160-pixel square JPEG thumbnail returned as a base64 data URI. The
 * image is first decoded with its longer edge near DECODE_EDGE, using ImageDecoder on Android P
 * and later and sampled BitmapFactory decoding before that. It is then centre-cropped to a square
 * and scaled onto a white canvas. Both bitmaps are recycled whether encoding succeeds or throws.
 */
package abix.it11;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ProgramPhoto {
  private static final int DECODE_EDGE = 640;
  private static final int ICON_EDGE = 160;

  private ProgramPhoto() {
  }

  static String read(ContentResolver resolver, Uri uri) throws IOException {
    Bitmap decoded;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri), (decoder, info, source) -> {
        // A software bitmap is required because the result is drawn through a software Canvas,
        // which cannot draw hardware bitmaps.
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        var width = info.getSize().getWidth();
        var height = info.getSize().getHeight();
        var edge = Math.max(width, height);
        if (edge > DECODE_EDGE) {
          // Scales the longer side to exactly DECODE_EDGE and keeps the aspect ratio: 4000×3000
          // becomes 640×480.
          decoder.setTargetSize(Math.max(1, Math.round(width * DECODE_EDGE / (float) edge)),
              Math.max(1, Math.round(height * DECODE_EDGE / (float) edge)));
        }
      });
    } else {
      decoded = readSample(resolver, uri);
    }
    if (decoded == null) {
      throw new IOException("Image could not be decoded");
    }
    var icon = Bitmap.createBitmap(ICON_EDGE, ICON_EDGE, Bitmap.Config.ARGB_8888);
    try {
      // Takes the largest centred square; for 640×480 that is 480 pixels wide, starting at x=80.
      var edge = Math.min(decoded.getWidth(), decoded.getHeight());
      var left = (decoded.getWidth() - edge) / 2;
      var top = (decoded.getHeight() - edge) / 2;
      var canvas = new Canvas(icon);
      // White shows through any transparent pixels, since JPEG has no alpha channel.
      canvas.drawColor(Color.WHITE);
      canvas.drawBitmap(decoded,
          new Rect(left, top, left + edge, top + edge),
          new Rect(0, 0, ICON_EDGE, ICON_EDGE),
          new Paint(Paint.FILTER_BITMAP_FLAG));
      var jpeg = new ByteArrayOutputStream();
      if (!icon.compress(Bitmap.CompressFormat.JPEG, 84, jpeg)) {
        throw new IOException("Image could not be encoded");
      }
      return "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
    } finally {
      icon.recycle();
      decoded.recycle();
    }
  }

  private static Bitmap readSample(ContentResolver resolver, Uri uri) throws IOException {
    var options = new BitmapFactory.Options();
    // The first pass reads only the size, and a failed read leaves it non-positive, which is
    // rejected. The stream is opened again for the real decode.
    options.inJustDecodeBounds = true;
    try (var input = resolver.openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, options);
    }
    var edge = Math.max(options.outWidth, options.outHeight);
    if (edge < 1) {
      throw new IOException("Unsupported image");
    }
    options.inSampleSize = 1;
    // Doubles the sample size until the longer edge fits, so a 4000-pixel edge uses 8 and decodes
    // to 500, well under DECODE_EDGE.
    while (edge / options.inSampleSize > DECODE_EDGE) {
      options.inSampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    try (var input = resolver.openInputStream(uri)) {
      return BitmapFactory.decodeStream(input, null, options);
    }
  }
}
