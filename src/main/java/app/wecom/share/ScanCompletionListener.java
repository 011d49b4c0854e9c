/*
 * Passes a media scan result to a waiting thread. The callback stores the Uri, which may be null,
 * in the shared AtomicReference and then counts down the latch. Because of that order, a thread
 * returning from await() sees the stored Uri.
 */
package app.wecom.share;

import android.media.MediaScannerConnection;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
  public final CountDownLatch doneLatch;
  public final AtomicReference resultUri;

  public ScanCompletionListener(@NonNull AtomicReference resultUri, @NonNull CountDownLatch doneLatch) {
    this.resultUri = resultUri;
    this.doneLatch = doneLatch;
  }

  @Override
  public final void onScanCompleted(String path, @Nullable Uri uri) {
    resultUri.set(uri);
    doneLatch.countDown();
  }
}
