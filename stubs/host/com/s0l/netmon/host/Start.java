/*
 * The start: runs NetMon in Robolectric as Android would (see Host), plays a device scenario
 * (see Device) a second a step, opens the drawer item asked for, prints the screen's texts and
 * writes a PNG of it. Run through the README's start command:
 *   -Dscenario=stubs/device/gsm.txt  -Ditem=info|map|drive|gps|neighbours|setings|exit  -Dpng=target/netmon.png
 *   -Dclf=samples/moscow.clf  (imported through the settings' CLF chooser once the app runs)
 */
package com.s0l.netmon.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.s0l.netmon.NetMonActivity;
import com.s0l.netmon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Device device = new Device();
        List<Map<String, String>> steps = Device.read(System.getProperty("scenario", "stubs/device/gsm.txt"));
        host.startService();
        device.play(steps.get(0));
        NetMonActivity activity = host.startActivity();
        if (!System.getProperty("clf", "").isEmpty()) Host.importClf(System.getProperty("clf"));
        String item = System.getProperty("item", "");
        if (!item.isEmpty()) {
            int id = activity.getResources().getIdentifier(item, "id", activity.getPackageName());
            ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        }
        for (Map<String, String> step : steps.subList(1, steps.size())) {
            Host.run(Duration.ofSeconds(1));
            device.play(step);
        }
        Host.run(Duration.ofSeconds(2));
        View screen = Host.follow(activity).getWindow().getDecorView();
        System.out.println("==== NetMon screen ====");
        System.out.print(Host.texts(screen));
        System.out.println("==== drawer ====");
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        for (int i = 0; i < drawer.getMenu().size(); i++) System.out.println(drawer.getMenu().getItem(i).getTitle());
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        String file = System.getProperty("png", "target/netmon.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== screenshot: " + file + " ====");
    }
}
