package cn.com.obrafen.ideat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: mvn test -Dtest=StartApp -Dsteps="step step ...", each step an app link
 * (com.mm.ideat://...), click:<view id name> or back. Prints the screen in front after the launch
 * and after each step, and writes target/screen.png of the last one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppDriver driver = AppDriver.launch();
        System.out.println("launch\n" + driver.describe());
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.equals("back")) {
                driver.back();
            } else if (step.startsWith("click:")) {
                driver.click(step.substring("click:".length()));
            } else {
                driver.link(step);
            }
            System.out.println(step + "\n" + driver.describe());
        }
        View screen = driver.front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
