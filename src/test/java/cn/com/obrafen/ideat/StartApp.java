/*
 * Replays a user session from the space-separated steps in the steps system property, then saves a
 * picture of the last screen. act splits each step into a verb and a value and sends it to the
 * matching AppDriver call. The driver's description is printed after the launch and after each
 * step. A step that throws IllegalStateException is reported as not done and skipped, so the
 * remaining steps still run.
 */
package cn.com.obrafen.ideat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The app's start: mvn test -Dtest=StartApp -Dsteps="step step ...", the steps listed in the
 * README. Prints the screen in front and what each step did after the launch and after each step,
 * and writes target/screen.png of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppDriver driver = AppDriver.idle();
        driver.setUpDevice();
        driver.launch();
        System.out.println("launch\n" + driver.describe());
        // A missing or blank property splits into one empty string, which is skipped, so only the
        // launch is described.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            try {
                act(driver, step);
            } catch (IllegalStateException e) {
                System.out.println(step + "\n  not done: " + e.getMessage() + "\n");
                continue;
            }
            System.out.println(step + "\n" + driver.describe());
        }
        // With every activity gone, for example after enough backs, there is no window to draw.
        if (driver.front() == null) {
            System.out.println("no screen to take a picture of");
            return;
        }
        View screen = driver.front().getWindow().getDecorView();
        // Draws the decor view at its laid-out size into a bitmap, then writes it as a
        // full-quality PNG to target/screen.png, relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void act(AppDriver driver, String step) throws Exception {
        // A step is verb:value, except an app-scheme link, whose colon belongs to the link, so the
        // whole step becomes the verb and reaches the default case. For example, click:button1
        // gives verb click and value button1.
        String verb = step.startsWith("com.mm.ideat:") || !step.contains(":") ? step : step.substring(0, step.indexOf(':'));
        // For a step with no colon, such as back, the start index is min(4, 5) = 4, so the value
        // is empty and no exception is thrown.
        String value = step.substring(Math.min(step.length(), verb.length() + 1));
        switch (verb) {
            case "back": driver.back(); break;
            case "launch": driver.launch(); break;
            case "notification": driver.tapNotification(); break;
            case "video-end": driver.videoEnd(); break;
            case "click": driver.click(value); break;
            case "open": driver.open(value); break;
            case "push": driver.push(value); break;
            // away takes whole minutes, while wait takes seconds that may be fractional, so
            // wait:1.5 advances 1500 ms.
            case "away": driver.away(Duration.ofMinutes(Long.parseLong(value))); break;
            case "wait": driver.advance((long) (Double.parseDouble(value) * 1000)); break;
            case "fix":
                // fix takes two comma-separated numbers; a value without a comma throws
                // ArrayIndexOutOfBoundsException, which is not caught and ends the run.
                String[] coordinates = value.split(",");
                driver.fix(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                break;
            case "reply": driver.reply(value); break;
            // Only the exact value left passes true; any other value passes false.
            case "swipe": driver.swipe(value.equals("left")); break;
            case "cookie": driver.cookie(value); break;
            case "broadcast": driver.broadcast(value); break;
            default:
                // Unknown verbs are reported as not done; only steps starting with the app's
                // scheme go to link, with the whole step as the link.
                if (!step.startsWith("com.mm.ideat:")) {
                    throw new IllegalStateException("no such step; see the README");
                }
                driver.link(step);
        }
    }
}
