/*
 * Dialog listener owning one latch; which button was pressed does not matter.
 */
package app.battery;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/** 点击后释放等待的线程并退出进程。 */
public final class ExitOnClickListener implements DialogInterface.OnClickListener {
  public final CountDownLatch latch;

  public ExitOnClickListener(CountDownLatch countDownLatch) {
    latch = countDownLatch;
  }

  @Override
  public final void onClick(DialogInterface dialogInterface, int which) {
    // Released before exiting so a thread blocked on the latch can resume.
    latch.countDown();
    System.exit(0);
  }
}
