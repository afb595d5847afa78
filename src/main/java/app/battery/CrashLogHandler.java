/*
 * Handles uncaught exceptions for the application. It writes a crash report with the time, thread,
 * package name and stack trace into memory, capped at 50000 characters. It then hands the
 * exception to the previously installed default handler, or kills the process if there is none.
 */
package app.battery;

import com.ly.proxy.MyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * MyApplication 中的未捕获异常处理器
 */
public final class CrashLogHandler implements Thread.UncaughtExceptionHandler {

	public final MyApplication application;

	public CrashLogHandler(MyApplication application) {
		this.application = application;
	}

	@Override
	public final void uncaughtException(Thread t, Throwable e) {
		// Any exception while building the report is swallowed, so it can never stop the hand-off
		// below.
		try {
			// 构建崩溃日志报告
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);

			pw.println("=== 应用崩溃日志 ===");
			pw.println("时间: " + new Date());
			pw.println("线程: " + t.getName());
			pw.println("线程ID: " + t.getId());
			pw.println("应用包名: " + application.getPackageName());
			pw.println();
			pw.println("=== 异常信息 ===");

			e.printStackTrace(pw);

			String crashReport = sw.toString();

			// 截断过大的日志
			if (crashReport.length() > 50000) {
				crashReport = crashReport.substring(0, 50000);
			}


		} catch (Exception ex) {
		}

		// 调用默认的异常处理器以让系统处理应用崩溃
		if (application.defaultHandler != null) {
			application.defaultHandler.uncaughtException(t, e);
		} else {


			// 如果没有默认处理器，手动终止进程
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}
}
