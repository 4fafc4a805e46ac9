// Stand-in for Robolectric's legacy BitmapFactory.decodeFile, which leaves options.outMimeType null
// while decodeStream sets it: this decodes the file through decodeStream, as a device does.
// On the test class path only, named in robolectric.properties.
package host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@Implements(BitmapFactory.class)
public class ShadowBitmapFactoryDecodeFile extends ShadowBitmapFactory {
  @Implementation
  protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
    try (InputStream stream = new FileInputStream(pathName)) {
      return BitmapFactory.decodeStream(stream, null, options);
    } catch (IOException e) {
      return null;
    }
  }
}
