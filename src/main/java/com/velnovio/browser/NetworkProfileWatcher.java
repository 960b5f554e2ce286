/*
 * Bridges Android connectivity to the network-profile logic. register installs one static
 * callback. When an internet-capable network comes or goes, the callback rereads the active network,
 * clears the manual hold and asks NetworkProfiles.resolve for a profile (a capability change asks
 * without clearing the hold), and applyProfile writes a
 * non-null result through Stores. The callback has no context of its own, so it reads the
 * application context that register stores in AppContextHolder, and register must run before any
 * event can be handled.
 */
package com.velnovio.browser;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The real-device half of network profiles: the only place that touches
 * {@link ConnectivityManager}, {@link WifiManager} or
 * {@link ConnectivityManager.NetworkCallback}.
 *
 * <p>{@link #currentNetwork} only reports what the framework returns; when the
 * platform withholds the SSID it is reported as {@code null} rather than guessed.
 *
 * <p>A profile picked by hand sets a manual hold, which automatic switching
 * respects; any network change clears the hold again.
 */
public final class NetworkProfileWatcher {
    private NetworkProfileWatcher() {}
 /**
  * Set only after a successful registration, so a failed attempt (no manager or an exception) lets
  * a later register call try again; with register synchronized, the callback is never registered
  * twice.
  */
 private static volatile boolean registered;
 /**
  * One static instance for the whole process; every event reapplies the current network, which is why
  * it takes its context from AppContextHolder.
  */
 private static final ConnectivityManager.NetworkCallback CALLBACK = new ConnectivityManager.NetworkCallback(){
  @Override public void onAvailable(Network network){
   Context c=AppContextHolder.context();
   applyCurrentNetwork(c);
   // Let the security check react to the network change.
   SecurityCheck.onNetworkChanged(c);
  }
  @Override public void onLost(Network network){applyCurrentNetwork(AppContextHolder.context());}
  // A capability change (validation, signal) on the same network keeps the manual hold.
  @Override public void onCapabilitiesChanged(Network network,NetworkCapabilities networkCapabilities){Context c=AppContextHolder.context();applyForNetwork(c,currentNetwork(c));}
 };
 /** Registers the network callback once, remembering the application context for it. */
 public static synchronized void register(Context context){
  if(registered||context==null)return;
  try{
   // The holder is filled before the manager lookup so the callback will find a context; only the
   // first stored value is kept.
   AppContextHolder.set(context.getApplicationContext());
   ConnectivityManager manager=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
   if(manager==null)return;
   // Watch every network that offers internet access.
   manager.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),CALLBACK);
   registered=true;
  }catch(Exception ignored){}
 }
 /** What Android is networked on right now. SSID may be {@code null} — which is a
  *  normal, handled case. */
 public static NetworkProfiles.Network currentNetwork(Context context){
  // Every failure path reports TYPE_NONE, except an active network without capabilities, which is
  // TYPE_OTHER.
  if(context==null)return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_NONE,null);
  try{
   ConnectivityManager manager=(ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
   if(manager==null)return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_NONE,null);
   Network active=manager.getActiveNetwork();
   if(active==null)return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_NONE,null);
   NetworkCapabilities caps=manager.getNetworkCapabilities(active);
   if(caps==null)return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_OTHER,null);
   // Only Wi-Fi carries an SSID, and currentSsid may still return null for it.
   if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_WIFI,currentSsid(context));
   if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_MOBILE,null);
   return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_OTHER,null);
  }catch(Exception ignored){return new NetworkProfiles.Network(NetworkProfiles.Network.TYPE_NONE,null);}
 }
 /**
  * The connected Wi-Fi SSID, or {@code null} when it is not provided to this app.
  *
  * <p>Android may withhold the SSID behind location permission and other visibility
  * rules, and may return placeholders such as {@code <unknown ssid>} instead of
  * failing. Every such value is treated as "no usable SSID" (see
  * {@link NetworkProfiles#isUsableSsid}).
  */
 public static String currentSsid(Context context){
  if(context==null)return null;
  try{
   WifiManager manager=(WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
   if(manager==null)return null;
   WifiInfo info=manager.getConnectionInfo();
   if(info==null)return null;
   String ssid=info.getSSID();
   if(ssid==null)return null;
   // Framework SSIDs arrive quoted. Strip exactly one pair of surrounding quotes.
   if(ssid.length()>=2&&ssid.startsWith("\"")&&ssid.endsWith("\""))ssid=ssid.substring(1,ssid.length()-1);
   // After unquoting, placeholders, blank names and names over 32 characters become null.
   return NetworkProfiles.isUsableSsid(ssid)?ssid:null;
  }catch(Exception ignored){return null;}
 }
 /**
  * Re-evaluates the matcher for what Android is networked on right now and applies
  * whatever it picks. Clears a manual hold first.
  */
 public static void applyCurrentNetwork(Context context){
  if(context==null)return;
  try{
   // The hold is cleared before resolving because resolve returns null whenever the hold is on, so
   // from here applyForNetwork always sees it off.
   if(Stores.isProfileManualHold(context))Stores.setProfileManualHold(context,false);
   applyForNetwork(context,currentNetwork(context));
  }catch(Exception ignored){}
 }
 /**
  * Applies the best-matching profile for {@code network} — unless a manual choice
  * holds, auto-switching is off, nothing matches, or the match is already active.
  */
 public static void applyForNetwork(Context context,NetworkProfiles.Network network){
  if(context==null)return;
  try{
   // Resolves against the stored list (defaults when none is stored), the current id and the two
   // switches; null means keep the current settings, so nothing is written or logged.
   NetworkProfiles.Profile profile=NetworkProfiles.resolve(
     NetworkProfiles.decode(Stores.getNetworkProfilesJson(context)),
     network,
     Stores.getCurrentProfileId(context),
     Stores.isProfileAutoSwitchEnabled(context),
     Stores.isProfileManualHold(context));
   if(profile==null)return;
   // false marks this as an automatic switch, which leaves the hold cleared.
   applyProfile(context,profile,false);
   AppLog.add("profile","switched to "+profile.name+" ("+NetworkProfiles.matchDescription(profile)+")");
  }catch(Exception ignored){}
 }
 /**
  * Writes a profile's settings through the store setters and records it as the
  * current profile. {@code manual} sets the manual hold.
  */
 public static void applyProfile(Context context,NetworkProfiles.Profile profile,boolean manual){
  if(context==null||profile==null)return;
  // Settings are written first, then the current id, then the strict-list switch derived from the
  // mode, and the hold last.
  Stores.setFirewallMode(context,profile.mode);
  Stores.setBlockDohEnabled(context,profile.blockDoh);
  Stores.setFailClosedEnabled(context,profile.failClosed);
  Stores.setCurrentProfileId(context,profile.id);
  // StrictLists keeps its own switch, so it is set here in step with the mode just stored.
  StrictLists.setStrictEnabled(FirewallMode.isStrict(profile.mode));
  // Only a manual pick sets the hold; an automatic one clears it.
  Stores.setProfileManualHold(context,manual);
  AppLog.add("profile","applied "+profile.name+" ("+NetworkProfiles.settingsDescription(profile)+")"+(manual?" — manual choice, held until the network changes":""));
 }
 /** The profile settings currently resolve to, for displays. Never {@code null}. */
 public static NetworkProfiles.Profile currentProfile(Context context){
  List<NetworkProfiles.Profile> profiles=NetworkProfiles.decode(Stores.getNetworkProfilesJson(context));
  NetworkProfiles.Profile found=NetworkProfiles.byId(profiles,Stores.getCurrentProfileId(context));
  // decode never returns an empty list, so the first profile is always there to fall back on when
  // the stored id matches nothing.
  return found==null?profiles.get(0):found;
 }
 private static final class AppContextHolder {
  private static volatile Context context;
  /**
   * First value wins: later calls never replace a stored context.
   */
  static void set(Context value){if(context==null)context=value;}
  static Context context(){return context;}
 }
}
