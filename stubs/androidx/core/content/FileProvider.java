package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for AndroidX's FileProvider. getUriForFile names a file under one of the cache-path
 * roots of the provider's FILE_PROVIDER_PATHS meta-data as content://authority/root-name/rest, and
 * the provider opens such a URI read-only and names its type from the file's extension.
 */
public class FileProvider extends ContentProvider {
  private static final String PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS";

  public static Uri getUriForFile(Context context, String authority, File file) {
    String path = file.getAbsolutePath();
    for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
      String rootPath = root.getValue().getAbsolutePath() + "/";
      if (path.startsWith(rootPath)) {
        return new Uri.Builder()
            .scheme("content")
            .authority(authority)
            .appendPath(root.getKey())
            .appendEncodedPath(Uri.encode(path.substring(rootPath.length()), "/"))
            .build();
      }
    }
    throw new IllegalArgumentException("No configured root holds " + path);
  }

  private static Map<String, File> roots(Context context, String authority) {
    PackageManager packageManager = context.getPackageManager();
    ProviderInfo info = packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA);
    Map<String, File> roots = new LinkedHashMap<>();
    try (XmlResourceParser parser = info.loadXmlMetaData(packageManager, PATHS_META_DATA)) {
      for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
        // Only cache-path tags become roots here; AndroidX also reads files-path, external-path
        // and the other path tags.
        if (type == XmlPullParser.START_TAG && parser.getName().equals("cache-path")) {
          roots.put(
              parser.getAttributeValue(null, "name"),
              new File(context.getCacheDir(), parser.getAttributeValue(null, "path")));
        }
      }
    } catch (Exception e) {
      throw new IllegalArgumentException("Unreadable " + PATHS_META_DATA + " for " + authority, e);
    }
    return roots;
  }

  private File fileFor(Uri uri) throws FileNotFoundException {
    File root = roots(getContext(), uri.getAuthority()).get(uri.getPathSegments().get(0));
    if (root == null) {
      throw new FileNotFoundException(uri.toString());
    }
    return new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // The mode is ignored and files always open read-only; AndroidX opens them in the requested
    // mode.
    return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    String name = uri.getLastPathSegment();
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return type == null ? "application/octet-stream" : type;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // Null here; AndroidX answers a cursor with display name and size.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("No external inserts");
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    // Throws here; AndroidX deletes the file and returns 1 or 0.
    throw new UnsupportedOperationException("No external deletes");
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException("No external updates");
  }
}
