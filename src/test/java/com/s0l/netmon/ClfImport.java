package com.s0l.netmon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;

import com.s0l.netmon.host.Host;
import com.s0l.netmon.tools.CLFChooser;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** What a user does to import a CLF file: puts it on the device's storage and picks it in CLFChooser. */
public class ClfImport {
    public static void importFile(String path, String name) throws Exception {
        Files.copy(Paths.get(path), new File(Environment.getExternalStorageDirectory(), name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ListView list = Robolectric.buildActivity(CLFChooser.class).setup().get().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CLFChooser.Option) list.getAdapter().getItem(i)).getName().equals(name)) shadowOf(list).performItemClick(i);
        }
        Host.run(Duration.ofSeconds(2));
    }
}
