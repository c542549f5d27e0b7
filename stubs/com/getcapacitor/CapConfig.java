/* Stand-in for Capacitor's CapConfig, whose library is not on Maven Central: only what
 * MainActivity calls. It reads server.url from the asset capacitor.config.json. */
package com.getcapacitor;

import android.content.Context;

import org.json.JSONObject;

import java.util.Scanner;

public class CapConfig {
  private final String serverUrl;

  private CapConfig(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * Only server.url is read from the asset, and any failure throws IllegalStateException;
   * Capacitor's CapConfig also parses the file's other settings.
   */
  public static CapConfig loadDefault(Context context) {
    try (Scanner in = new Scanner(context.getAssets().open("capacitor.config.json"), "UTF-8").useDelimiter("\\A")) {
      return new CapConfig(new JSONObject(in.next()).getJSONObject("server").getString("url"));
    } catch (Exception e) {
      throw new IllegalStateException("cannot read server.url from capacitor.config.json", e);
    }
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
