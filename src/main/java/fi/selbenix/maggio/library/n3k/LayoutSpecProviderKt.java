/*
 * Loads a named layout configuration asset as bytes and parses it into a LayoutSpecification with
 * Gson. Neither step throws on bad input; each returns null instead. loadConfigAsset does so for a
 * null name or a missing asset, and processAsset for null bytes or any parse exception, logging a
 * warning or debug message.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class LayoutSpecProviderKt {
  static final byte[] loadConfigAsset(String name, AssetAccess assetAccess) {
    if (name == null) {
      return null;
    }
    byte[] data = assetAccess.data(name);
    if (data == null) {
      Log.warn("News3000 config asset '" + name + "' not found in asset pack");
      return null;
    }
    return data;
  }

  static final LayoutSpecification processAsset(byte[] bytes) {
    if (bytes == null) {
      Log.debug("No asset found to process, returning null spec");
      return null;
    }
    // No charset is given, so the bytes are decoded with the platform default charset.
    InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(bytes));
    GsonBuilder gsonBuilder = new GsonBuilder();
    // A new Gson is built on each call, with the type adapters from GsonSetupKt registered before
    // create.
    GsonSetupKt.registerTypeAdapters(gsonBuilder);
    Gson gson = gsonBuilder.create();
    try {
      try {
        return gson.fromJson(inputStreamReader, LayoutSpecification.class);
      } catch (Exception e) {
        Log.warn("Exception parsing News3000 asset: " + e);
        return null;
      }
    } finally {
      // The reader is closed even after a parse failure. An IOException from close is rethrown
      // unchecked through sneakyThrow.
      try {
        inputStreamReader.close();
      } catch (IOException e) {
        throw sneakyThrow(e);
      }
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
