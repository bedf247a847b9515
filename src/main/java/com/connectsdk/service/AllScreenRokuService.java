/*
 * Controls a Roku device over its HTTP interface. Each request is a URL built by requestURL from
 * the device address and port and wrapped in a ServiceCommand; sendCommand runs these on a
 * background thread and reports 200/201 bodies or errors to the command's listener. connect
 * launches the channel named by applicationID. Each successful launch starts a ReverseServer whose
 * playback-status callbacks update the cached position, duration, subtitle track and play state,
 * then push them to the subscriptions list. The media getters read those cached fields instead of
 * querying the device. setServiceDescription pins the port before probing the installed apps,
 * which adds Launcher capabilities for each registered app name found.
 */
package com.connectsdk.service;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.etc.helper.DeviceServiceReachability;
import com.connectsdk.etc.helper.HttpConnection;
import com.connectsdk.etc.helper.HttpMessage;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.NotSupportedServiceSubscription;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.roku.Controller;
import com.connectsdk.service.roku.ReverseServer;
import com.connectsdk.service.roku.RokuApplicationListParser;
import com.connectsdk.service.sessions.LaunchSession;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * 
 * All screen Roku service.
 * 
 * All Screen can receive YouTube's DIAL commands (with startTime)
 * 
 *  As well as have custom channels that are able to receive media.
 *
 */
public class AllScreenRokuService extends DeviceService implements Launcher, MediaPlayer, MediaControl, KeyControl, TextInputControl {
	/**
	 * Identifier given to the discovery filter together with the "roku:ecp" search target.
	 */
	public static final String ID = "Roku";
	/**
	 * Target name given to play-state subscriptions; reversePlaybackStatus compares subscription
	 * targets against it, ignoring case, to decide which listeners receive the play state.
	 */
	public static final String PLAY_STATE = "PlayState";

	/**
	 * Static, so it is shared by every instance; probeForAppSupport searches the device's app
	 * names for each entry, and registerApp appends to it.
	 */
	public static List<String> registeredApps = new ArrayList<String>();
	/**
	 * Channel id that connect launches; a launch failing with 404 also passes it to
	 * launchAppStore.
	 */
	public static String applicationID;
	static {
		registeredApps.add("YouTube");
		registeredApps.add("Netflix");
		registeredApps.add("Amazon");
		applicationID = "YOUR_ROKU_CHANNEL_ID";
	}

	/**
	 * Set after each successful launch to this device's IP with port 34597, and sent by
	 * displayMedia as the host query parameter; it stays null until a launch succeeds.
	 */
	public String host;
	/**
	 * Filled by subscribeMediaInfo and subscribePlayState, shrunk by unsubscribe, and walked on
	 * every playback event from the reverse server.
	 */
	public List<URLServiceSubscription<?>> subscriptions = new ArrayList<URLServiceSubscription<?>>();
	public ReverseServer reverseServer;
	/**
	 * Cached playback values written by the reverse server callback, DurationTask and playMedia,
	 * and returned as-is by the getters without contacting the device.
	 */
	public long playbackPosition;
	public long mediaDuration;
	public int subtitleTrack;
	public PlayStateStatus playbackState;
	/**
	 * Filled lazily by getDIALService once a DIAL service is found on the same device.
	 */
	public DIALService dialService;

	public static DiscoveryFilter discoveryFilter() {
		return new DiscoveryFilter(ID, "roku:ecp");
	}

	public AllScreenRokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
		super(serviceDescription, serviceConfig);
	}

	/**
	 * Only the subscribe methods call this; there is no de-duplication, so subscribing the same
	 * listener twice notifies it twice per event.
	 */
	private void addSubscription(URLServiceSubscription<?> subscription) {
		subscriptions.add(subscription);
	}

    /**
     * Sends all media to the channel through one input request carrying mime type, URL, title,
     * subtitle URL, image URL and host. Every value is passed through HttpMessage.encode, and
     * description is accepted but never placed in the query. When not connected, it starts
     * connect() and fails the listener immediately, so the caller has to retry after the
     * connection is reported.
     */
    private void displayMedia(final String url, final SubtitleInfo subtitles, final String mimeType, String title, String description, final long startTime, String iconData,
			final LaunchListener listener) {
		
		ResponseListener<Object> commandListener = new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object response) {
				LaunchSession launchSession = new RokuLaunchSession();
				launchSession.setService(AllScreenRokuService.this);
				launchSession.setSessionType(LaunchSession.LaunchSessionType.Media);

				if (!mimeType.contains("image") && mediaDuration == 0 && !url.contains("/content/")) {
					new DurationTask(AllScreenRokuService.this).execute(url);
				}

				Util.postSuccess(listener, new MediaLaunchObject(launchSession, AllScreenRokuService.this));
				// The seek runs after success has been posted, with a null listener, so its
				// outcome never reaches the caller.
				if (startTime > 0) {
					seek(startTime, null);
				}
			}
			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
		};
		
		// An empty string, rather than null, is sent when there are no subtitles or they have no
		// URL.
		String subtitleUrl = subtitles != null && subtitles.getUrl() != null ? subtitles.getUrl() : "";
		
		String uri = requestURL(null, String.format("input?mediaMime=%s&mediaPath=%s&mediaTitle=%s&subtitleUrl=%s&mediaImageUrl=%s&host=%s", HttpMessage.encode(mimeType), HttpMessage.encode(url), HttpMessage.encode(TextUtils.isEmpty(title) ? "" : title), HttpMessage.encode(subtitleUrl), HttpMessage.encode(!TextUtils.isEmpty(iconData)  ? iconData : ""), HttpMessage.encode(host)));
		// The connected flag is only set by connect's launch callbacks, so media commands issued
		// before that launch finishes take the error branch.
		if (isConnected()) {
			ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, commandListener);
			command.send();
		} else {
			connect();
			commandListener.onError(new ServiceCommandError());
		}
	}

	public static String getApplicationID() {
		return applicationID;
	}

	/**
	 * Matches each registered name as a case-sensitive substring of each installed app name, so
	 * "YouTube" also matches any name containing it. Each match adds both a Launcher.<name> and a
	 * Launcher.<name>.Params capability. On error nothing is added.
	 */
	private void probeForAppSupport() {
		getAppList(new AppListListener() {
			@Override
			public void onSuccess(List<AppInfo> appList) {
				List<String> caps = new ArrayList<String>();
				for (String searchAppName : registeredApps) {
					for (AppInfo app : appList) {
						String rawAppName = app.getName();
						if (rawAppName.contains(searchAppName)) {
							caps.add("Launcher." + searchAppName);
							caps.add("Launcher." + searchAppName + ".Params");
						}
					}
				}

				addCapabilities(caps);
			}
			@Override
			public void onError(ServiceCommandError error) { }
		});
	}
	
	/**
	 * Affects later probes only; capabilities already added to existing services change only when
	 * setServiceDescription probes again.
	 */
	public static void registerApp(String appName) {
		if (!registeredApps.contains(appName))
			registeredApps.add(appName);
	}
	
	private String requestURL(String path, String query) {
		StringBuilder builder = new StringBuilder();
		builder.append("http://");
		builder.append(serviceDescription.getIpAddress());
		builder.append(":");
		builder.append(serviceDescription.getPort());
		builder.append("/");

		if (path != null) {
			builder.append(path);
		}
		if (query != null) {
			builder.append("/");
			builder.append(query);
		}

		return builder.toString();
	}

	@Override
	public void back(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Back");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);
		command.send();
	}

	/**
	 * Both close methods ignore the session and just press Home, which leaves whatever channel is
	 * running.
	 */
	@Override
	public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
		home(listener);
	}

	@Override
	public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
		home(listener);
	}

	/**
	 * Connecting means launching the applicationID channel; connected and the reported state
	 * follow only the launch result, and that launch's success is also what starts the reverse
	 * server.
	 */
	@Override
	public void connect() {
		final AppLaunchListener listener = new AppLaunchListener() {
			@Override
			public void onSuccess(LaunchSession object) {
				AllScreenRokuService.this.connected = true;
				reportConnected(true);
			}
			@Override
			public void onError(ServiceCommandError error) {
				AllScreenRokuService.this.connected = false;
				reportConnected(false);			
			}
		};

		launchApp(getApplicationID(), listener);
	}

	/**
	 * Sends Home with no listener, stops the reverse server and stops reachability monitoring. The
	 * service listener's onDisconnect is then posted to the UI thread.
	 */
	@Override
	public void disconnect() {
		closeApp(null, null);

		// The catch also absorbs the NullPointerException raised when no successful launch ever
		// created a server.
		try {
			reverseServer.stop();
			reverseServer = null;
		} catch (Exception e) {

		}

		connected = false;
		if (mServiceReachability != null)
			mServiceReachability.stop();

		Util.runOnUI(new Runnable() {
			@Override
			public void run() {
				if (AllScreenRokuService.this.listener != null) { 
					AllScreenRokuService.this.listener.onDisconnect(AllScreenRokuService.this, null);
				}
			}
		});
	}

	@Override
	public boolean isConnectable() {
		return true;
	}

	/**
	 * Images reuse displayMedia with no subtitles and a start time of 0, so no seek follows.
	 */
	@Override
	public void displayImage(String url, String mimeType, String title, String description, String iconData, LaunchListener listener) {
		displayMedia(url, null, mimeType, title, description, 0, iconData, listener);
	}
	
	@Override
	public void down(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Down");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public void fastForward(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Fwd");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * Fetches the installed-app XML with a GET to query/apps and parses it with
	 * RokuApplicationListParser. If the parse fails, the exception is only printed and the
	 * listener receives no callback at all.
	 */
	@Override
	public void getAppList(final AppListListener listener) {
		ResponseListener<Object> responseListener = new ResponseListener<Object>() {
			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
			
			@Override
			public void onSuccess(Object response) {

				// The cast relies on sendCommand posting the response body string on success.
				String response_str = (String)response;
				  
				SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					// Turning off both external-entity features keeps the parser from resolving
					// external entities in the response; a parser that rejects these features is
					// used with its defaults.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser does not support these features
				}
				try {
					ByteArrayInputStream stream = new ByteArrayInputStream(response_str.getBytes("UTF-8"));
				    SAXParser saxParser = factory.newSAXParser();
				    RokuApplicationListParser appListParser = new RokuApplicationListParser();
				    saxParser.parse(stream, appListParser);
				    List<AppInfo> appList = appListParser.getApplicationList();
				    
				    Util.postSuccess(listener, appList);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		String uri = requestURL("query", "apps");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, responseListener);
		command.setHttpMethod("GET");
		command.send();
	}

	@Override
	public void getAppState(LaunchSession launchSession, AppStateListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Looks up this service's device in DiscoveryManager by UUID and caches the first attached
	 * service that is a DIALService. Nothing is cached while the device or a DIAL service is
	 * missing, so each later call searches again.
	 */
	public DIALService getDIALService() {
		if (dialService == null) { 
			ConnectableDevice device = DiscoveryManager.getInstance().getAllDevices().get(serviceDescription.getUUID());
			if (device == null) return null;
	
			Class<DIALService> dialServiceclass = DIALService.class;
			for (DeviceService service : device.getServices()) {
				if (dialServiceclass.isAssignableFrom(service.getClass())) {
					dialService = (DIALService) service;
					break;
				}
			}
		}
		
		return dialService;
	}

	/**
	 * Returns 0 until playMedia, DurationTask or a playback event supplies a value.
	 */
	@Override
	public void getDuration(DurationListener listener) {
		Util.postSuccess(listener, mediaDuration);
	}

	@Override
	public CapabilityPriorityLevel getKeyControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public CapabilityPriorityLevel getLauncherCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public CapabilityPriorityLevel getMediaControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	/**
	 * Only the subtitle track is real; the other MediaInfo fields are empty strings and an empty
	 * image list.
	 */
	@Override
	public void getMediaInfo(MediaInfoListener listener) {
		Util.postSuccess(listener, new MediaInfo("", "", "", String.valueOf(subtitleTrack), Collections.EMPTY_LIST));
	}

	@Override
	public CapabilityPriorityLevel getMediaPlayerCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	/**
	 * Null until the first playback event sets a state.
	 */
	@Override
	public void getPlayState(PlayStateListener listener) {
		Util.postSuccess(listener, playbackState);
	}

	@Override
	public void getPosition(PositionListener listener) {
		Util.postSuccess(listener, playbackPosition);
	}

	/**
	 * Only the five implemented interfaces get a level, compared by exact class equality; any
	 * other class, including subinterfaces, gets NOT_SUPPORTED.
	 */
	@Override
	public CapabilityPriorityLevel getPriorityLevel(Class<? extends CapabilityMethods> clazz) {
		if (clazz.equals(MediaPlayer.class))
			return getMediaPlayerCapabilityLevel();
		else if (clazz.equals(MediaControl.class))
			return getMediaControlCapabilityLevel();
		else if (clazz.equals(Launcher.class))
			return getLauncherCapabilityLevel();
		else if (clazz.equals(TextInputControl.class))
			return getTextInputControlCapabilityLevel();
		else if (clazz.equals(KeyControl.class))
			return getKeyControlCapabilityLevel();

		return CapabilityPriorityLevel.NOT_SUPPORTED;
	}

	@Override
	public void getRunningApp(AppInfoListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public CapabilityPriorityLevel getTextInputControlCapabilityLevel() {
		return CapabilityPriorityLevel.HIGH;
	}

	@Override
	public void home(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Home");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Builds an AppInfo holding only the id, so the resulting launch session has a null app name.
	 */
	@Override
	public void launchApp(String appId, AppLaunchListener listener) {
		if (appId == null) {
			Util.postError(listener, new ServiceCommandError(0, "Must supply a valid app id", null));
			return;
		}
		
		AppInfo appInfo = new AppInfo();
		appInfo.setId(appId);

		launchAppWithInfo(appInfo, listener);
	}

	/**
	 * Opens the app-store channel, fixed here as id "11" named Channel Store, with the requested
	 * app id as its contentId parameter. The double-brace initializer creates an anonymous
	 * JSONObject subclass.
	 */
	@Override
	public void launchAppStore(final String appId, final AppLaunchListener listener) {
		AppInfo appInfo = new AppInfo("11");
		appInfo.setName("Channel Store");

		JSONObject params = null;
		try {
			params = new JSONObject() {{ put("contentId", appId); }};
		} catch (JSONException e) {
			e.printStackTrace();
		}

		launchAppWithInfo(appInfo, params, listener);
	}

	@Override
	public void launchAppWithInfo(AppInfo appInfo,
			AppLaunchListener listener) {
		launchAppWithInfo(appInfo, null, listener);
	}

	
	@Override
	public void launchBrowser(String target, AppLaunchListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Uses the first app whose name contains "Hulu"; if none matches, the loop ends without
	 * calling the listener.
	 */
	@Override
	public void launchHulu(final String contentId, final AppLaunchListener listener) {
		getAppList(new AppListListener() {
			@Override
			public void onSuccess(List<AppInfo> appList) {
				for (AppInfo appInfo : appList) {
					if (appInfo.getName().contains("Hulu")) {
						JSONObject params = new JSONObject();

						try {
							params.put("contentId", contentId);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						launchAppWithInfo(appInfo, params, listener);
						break;
					}
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
		});
	}

	/**
	 * Needs an app named exactly "netflix", ignoring case, and always sends mediaType=movie.
	 * contentId is added only when it is non-empty; if no app matches, the listener is never
	 * called.
	 */
	@Override
	public void launchNetflix(final String contentId, final AppLaunchListener listener) {
		getAppList(new AppListListener() {
			@Override
			public void onSuccess(List<AppInfo> appList) {
				for (AppInfo appInfo : appList) {
					if (appInfo.getName().equalsIgnoreCase("netflix")) {
						JSONObject params = new JSONObject();
						
						try {
							params.put("mediaType", "movie");

							if (contentId != null && contentId.length() > 0)
								params.put("contentId", contentId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						launchAppWithInfo(appInfo, params, listener);
						break;
					}
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				Util.postError(listener, error);
			}
		});
	}

	/**
	 * Delegates with a zero start time, so the launch goes through the DIAL service as well.
	 */
	@Override
	public void launchYouTube(String contentId, AppLaunchListener listener) {
		launchYouTube(contentId, (float) 0.0, listener);
	}

	@Override
	public void left(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Left");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public void next(ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void ok(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Select");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * When connected, a full disconnect also stops reachability; otherwise only the monitor is
	 * stopped.
	 */
	@Override
	public void onLoseReachability(DeviceServiceReachability reachability) {
		if (isConnected()) {
			disconnect();
		}
		else {
			if (mServiceReachability != null)
				mServiceReachability.stop();
		}
	}

	/**
	 * Sends the same Play keypress that play sends.
	 */
	@Override
	public void pause(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Play");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public void play(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Play");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public void playMedia(String url, String mimeType, String title, String description, String iconData, boolean shouldLoop, LaunchListener listener) {
		displayMedia(url, null, mimeType, title, description, 0, iconData, listener);
	}

	@Override
	public void previous(ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	@Override
	public void rewind(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Rev");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	@Override
	public void right(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Right");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * The position is written into the query as given, with no unit conversion; displayMedia
	 * passes the MediaInfo position here.
	 */
	@Override
	public void seek(long position, ResponseListener<Object> listener) {
		String uri = requestURL(null, "input?seek=" + String.valueOf(position));
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * Runs off the calling thread. Only POST commands get an explicit method and payload; any
	 * other method is left to HttpConnection's default. Responses 200 and 201 post the body
	 * string; any other code posts ServiceCommandError.getError(code). Exceptions, including a
	 * malformed target rejected by URI.create, post an error with code 0 and the exception
	 * message.
	 */
	@Override
	public void sendCommand(final ServiceCommand<?> command) {
	    Util.runInBackground(new Runnable() {

	        @Override
	        public void run() {
	    		Object payload = command.getPayload();
	    		
	    		try {
	    		    Log.d("", "RESP " + command.getTarget());
	                HttpConnection connection;
	                connection = HttpConnection.newInstance(URI.create(command.getTarget()));
	                
	                if (command.getHttpMethod().equalsIgnoreCase("POST")) { 
		    			connection.setMethod(HttpConnection.Method.POST);
		    				
		    			if (payload != null) {
		    				connection.setPayload(payload.toString());
		    			}
		    		}
	                
	                connection.execute();
	                
	                int code = connection.getResponseCode();
	                Log.d("", "RESP " + code);
	                
	                switch (code) {
		    			case 200:
		    			case 201:
		    				Util.postSuccess(command.getResponseListener(), connection.getResponseString());
		    				break;
		    			default:
		    				Util.postError(command.getResponseListener(), ServiceCommandError.getError(code));
		    				break;
		    			}
	            } catch (IOException e) {
	                e.printStackTrace();    
	                Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
	            } catch (Exception e) {
	                e.printStackTrace();    
	                Util.postError(command.getResponseListener(), new ServiceCommandError(0, e.getMessage(), null));
	            }
	        }
	    });
	}

	/**
	 * Backspace is fire-and-forget; both callbacks are empty, so failures are not seen.
	 */
	@Override
	public void sendDelete() {	
		ResponseListener<Object> listener = new ResponseListener<Object>() {	
			@Override
			public void onSuccess(Object object) { }
					
			@Override
			public void onError(ServiceCommandError error) { }
		};
		
		String uri = requestURL("keypress", "Backspace");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);
		command.send();
	}

	/**
	 * Like sendDelete, sends the Enter key and discards the result.
	 */
	@Override
	public void sendEnter() {
		ResponseListener<Object> listener = new ResponseListener<Object>() {				
			@Override
			public void onSuccess(Object object) { }

			@Override
			public void onError(ServiceCommandError error) { }
		};

		String uri = requestURL("keypress", "Enter");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);
		command.send();
	}

	@Override
	public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
	}

	/**
	 * Static with only a weak reference to the service, so a pending probe does not keep the
	 * service reachable; onPostExecute runs on the UI thread and writes mediaDuration there.
	 */
	private static class DurationTask extends AsyncTask<String, Void, Long> {
		public WeakReference<AllScreenRokuService> serviceReference;

		public DurationTask(AllScreenRokuService service) {
			serviceReference = new WeakReference<AllScreenRokuService>(service);
		}

		@Override
		public Long doInBackground(String... urls) {
			long duration = 0;

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {

				String videoUrl = urls[0];

				// Web URLs use the overload that takes a header map, for remote sources; anything
				// else, such as a local path, uses the single-argument form.
				if (Patterns.WEB_URL.matcher(videoUrl).matches())
					retriever.setDataSource(videoUrl, new HashMap<String, String>());
				else
					retriever.setDataSource(videoUrl);

				String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// A missing duration makes parseLong throw, so the task returns 0; the retriever
				// is released either way.
				duration = Long.parseLong(time);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				try {
					retriever.release();
				} catch (Exception ignored) {
				}
			}

			return duration;
		}

		@Override
		public void onPostExecute(Long duration) {
			super.onPostExecute(duration);

			// If the service has already been collected, the measured duration is dropped.
			AllScreenRokuService service = serviceReference.get();

			if (service != null)
				service.mediaDuration = duration;
		}
	}

	/**
	 * Sends the whole string as one Lit_ keypress, URL-encoded as UTF-8; for example, "a b"
	 * becomes keypress/Lit_a+b. Null or empty input sends nothing, and the result is discarded.
	 */
	@Override
	public void sendText(String input) {
		if (input == null || input.length() == 0)
			return;

		ResponseListener<Object> listener = new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object response) {
			}

			@Override
			public void onError(ServiceCommandError error) {
			}
		};

		String charString = null;

		try {
			charString = "Lit_" + URLEncoder.encode(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String uri = requestURL("keypress", charString);
		Log.d(Util.T, "RokuService::send() | uri = " + uri);

		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);
		command.send();
	}

	/**
	 * The port is forced to 8060 before probeForAppSupport runs, because the probe's query/apps
	 * URL is built from this description; reversing the two steps would probe the discovered port.
	 */
	@Override
	public void setServiceDescription(ServiceDescription serviceDescription) {
		super.setServiceDescription(serviceDescription);
		
		if (this.serviceDescription != null) {
			this.serviceDescription.setPort(8060);
		}
		
		probeForAppSupport();
	}

	/**
	 * Stop goes through the channel's input endpoint rather than a keypress.
	 */
	@Override
	public void stop(ResponseListener<Object> listener) {
		String uri = requestURL(null, "input?action=stop");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * Returns null here, while the other unsupported subscriptions return a
	 * NotSupportedServiceSubscription.
	 */
	@Override
	public ServiceSubscription<AppStateListener> subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
		return null;
	}

	/**
	 * Sends no request; the subscription only joins the list, and each reverse-server playback
	 * event then calls getMediaInfo for each of its listeners.
	 */
	@Override
	public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
		URLServiceSubscription<MediaInfoListener> request = new URLServiceSubscription<MediaInfoListener>(this, "info", null, null);
		request.addListener(listener);
		addSubscription(request);

		return request;
	}

	/**
	 * Listeners receive playbackState on every playback event, not only when the state changes.
	 */
	@Override
	public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
		URLServiceSubscription<PlayStateListener> request = new URLServiceSubscription<PlayStateListener>(this, PLAY_STATE, null, null);
		request.addListener(listener);
		addSubscription(request);

		return request;
	}

	@Override
	public ServiceSubscription<AppInfoListener> subscribeRunningApp(AppInfoListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
		return new NotSupportedServiceSubscription<AppInfoListener>();
	}

	
	@Override
	public ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener) {
		Util.postError(listener, ServiceCommandError.notSupported());
		return new NotSupportedServiceSubscription<TextInputStatusListener>();
	}

	@Override
	public void toggleSubtitle() {	}
	
	/**
	 * Removes the whole subscription, so all of its listeners stop receiving events.
	 */
	@Override
	public void unsubscribe(URLServiceSubscription<?> subscription) {
		subscriptions.remove(subscription);
	}

	@Override
	public void up(ResponseListener<Object> listener) {
		String uri = requestURL("keypress", "Up");
		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, listener);

		command.send();
	}

	/**
	 * Replaces the capability list with the fixed set this class implements; the per-app Launcher
	 * capabilities from probeForAppSupport are added separately through addCapabilities.
	 */
	@Override
	public void updateCapabilities() {
		List<String> capabilities = new ArrayList<String>();

		capabilities.add("KeyControl.Up");
		capabilities.add("KeyControl.Down");
		capabilities.add("KeyControl.Left");
		capabilities.add("KeyControl.Right");
		capabilities.add("KeyControl.OK");
		capabilities.add("KeyControl.Back");
		capabilities.add("KeyControl.Home");
		capabilities.add("KeyControl.SendKey");

		capabilities.add("Launcher.App");
		capabilities.add("Launcher.App.Params");
		capabilities.add("Launcher.App.List");
		capabilities.add("Launcher.AppStore");
		capabilities.add("Launcher.AppStore.Params");
		capabilities.add("Launcher.App.Close");

		capabilities.add("MediaPlayer.Display.Image");
        capabilities.add("MediaPlayer.Play.Video");
		capabilities.add("MediaPlayer.Play.Audio");
		capabilities.add("MediaPlayer.Close");
		capabilities.add("MediaPlayer.MetaData.Title");
		capabilities.add("MediaPlayer.Subtitle.WebVTT");
		capabilities.add("MediaPlayer.MediaInfo.Get");
		capabilities.add("MediaPlayer.MediaInfo.Subscribe");

		capabilities.add("MediaControl.FastForward");
		capabilities.add("MediaControl.Rewind");
		capabilities.add("MediaControl.Play");
		capabilities.add("MediaControl.Pause");

		capabilities.add("TextInputControl.Send");
		capabilities.add("TextInputControl.Delete");
		capabilities.add("TextInputControl.Enter");

		capabilities.add("MediaControl.Duration");
		capabilities.add("MediaControl.Seek");
		capabilities.add("MediaControl.Position");
		capabilities.add("MediaControl.PlayState");
		capabilities.add("MediaControl.PlayState.Subscribe");

		setCapabilities(capabilities);
	}

	/**
	 * Unpacks MediaInfo and uses the URL of the first image, if any, as the icon sent to the
	 * channel.
	 */
	@Override
	public void displayImage(MediaInfo mediaInfo, LaunchListener listener) {
		String url = null;
		String mimeType = null;
		String title = null;
		String description = null;
		String iconData = null;

		if (mediaInfo != null) {
			url = mediaInfo.getUrl();
			mimeType = mediaInfo.getMimeType();
			title = mediaInfo.getTitle();
			description = mediaInfo.getDescription();

			if (mediaInfo.getImages() != null && mediaInfo.getImages().size() > 0) {
				iconData = mediaInfo.getImages().get(0).getUrl();
			}
		}
		
		displayImage(url, mimeType, title, description, iconData, listener);
	}

	/**
	 * Launches by id through launch/<id>, appending the string values of a JSONObject's keys as a
	 * UTF-8 URL-encoded query. Params of any other type are ignored. For example, {"contentId":"a
	 * 1"} on id 12 gives launch/12?contentId=a+1.
	 */
	@Override
	public void launchAppWithInfo(AppInfo appInfo, Object params, final AppLaunchListener listener) {
		if (appInfo == null || appInfo.getId() == null) {
			Util.postError(listener, new ServiceCommandError(-1, "Cannot launch app without valid AppInfo object", appInfo));
			return;
		}

		String uri = requestURL("launch", appInfo.getId());

		String query = "";

		if (params != null && params instanceof JSONObject) {
			int index = 0;
			JSONObject jsonParams = (JSONObject) params;
			Iterator<String> keys = jsonParams.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				String value = null;
				
				try {
					value = jsonParams.getString(key);
				} catch (JSONException e) {
					// problem getting string value
				}

				// A key whose value getString could not return is skipped without breaking the
				// query.
				if (value == null)
					continue;

				// index counts only appended pairs, so a skipped first key still leaves the next
				// pair starting with "?".
				String paramSeparator = index == 0 ? "?" : "&";
				String encodedKey = null;
				String encodedVal = null;

				try {
					encodedKey = URLEncoder.encode(key, "UTF-8");
					encodedVal = URLEncoder.encode(value, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// encoding unsupported; this parameter is skipped
				}

				if (encodedKey != null && encodedVal != null) {
					query += paramSeparator + encodedKey + "=" + encodedVal;

					index++;
				}
			}
		}

		if (query.length() > 0)
			uri += query;

		ResponseListener<Object> responseListener = new ResponseListener<Object>() {
			@Override
			public void onSuccess(Object response) {
				LaunchSession launchSession = new RokuLaunchSession();
				launchSession.setService(AllScreenRokuService.this);
				launchSession.setAppId(appInfo.getId());
				launchSession.setAppName(appInfo.getName());
				launchSession.setSessionType(LaunchSession.LaunchSessionType.App);

				try {
                    // Built from this device's local IP and the fixed port 34597; displayMedia
                    // later sends it to the channel.
                    host = "http://" + Util.getIpAddress(DiscoveryManager.getInstance().getContext()) + ":34597";

					// The reverse server is only created after a successful launch. Each
					// successful launch stops the earlier server before replacing it, and
					// disconnect stops the current one.
					if (reverseServer != null) {
						reverseServer.stop();
					}
					// reverseStatus events are ignored; only playback status updates the cached
					// fields.
					reverseServer = new ReverseServer(new Controller() {
						@Override
						public void reverseStatus(Map<String, List<String>> event) {
						}

						@Override
						public void reversePlaybackStatus(Map<String, List<String>> event) {
							// Empty events are dropped. position, rate and mediaMime are read
							// without checks, while subtitle and mediaDuration are optional.
							if (event == null || event.size() == 0) return;

							playbackPosition = Long.parseLong(event.get("position").get(0));
							int rate = Integer.parseInt(event.get("rate").get(0));
							if (event.containsKey("subtitle")) {
								subtitleTrack = Integer.parseInt(event.get("subtitle").get(0));
							}
							// A reported subtitle track of 1 is stored as 0.
							if (subtitleTrack == 1) {
								subtitleTrack = 0;
							}
							if (event.containsKey("mediaDuration")) {
								mediaDuration = Long.parseLong(event.get("mediaDuration").get(0));
							}
							String mediaMime = event.get("mediaMime").get(0);
							
							// For images, any rate other than 9 sets Playing, but the rate switch
							// below still overrides it. Image rate 10 stays Playing, while image
							// rate 2 ends as Buffering.
							if(!TextUtils.isEmpty(mediaMime)){
								if(mediaMime.contains("image")){
									if(rate != 9){
										playbackState = PlayStateStatus.Playing;
									}
								}
							}
							
							// Rates 0, 1 and 5 map to Paused, Playing and Finished, and 9 or 10
							// keep the previous state; every other rate means Buffering.
							if (rate == 0) {
								playbackState = PlayStateStatus.Paused;
							} else if (rate == 1) {
								playbackState = PlayStateStatus.Playing;
							} else if (rate == 5) {
								playbackState = PlayStateStatus.Finished;
							} else if (rate == 9 || rate == 10) {
								// play state stays unchanged
							} else {
								playbackState = PlayStateStatus.Buffering;
							}

							// Each event pushes the play state to PLAY_STATE subscribers and a
							// fresh getMediaInfo result to "info" subscribers.
							if (subscriptions.size() > 0) {
								for (URLServiceSubscription<?> subscription : subscriptions) {
									if (subscription.getTarget().equalsIgnoreCase(PLAY_STATE)) {
										for (int i = 0; i < subscription.getListeners().size(); i++) {
											//noinspection unchecked
											Util.postSuccess(((URLServiceSubscription<PlayStateListener>) subscription).getListeners().get(i), playbackState);
										}
									}
									if (subscription.getTarget().equalsIgnoreCase("info")) {
										for (int i = 0; i < subscription.getListeners().size(); i++) {
											getMediaInfo(((URLServiceSubscription<MediaInfoListener>) subscription).getListeners().get(i));
										}
									}
								}
							}
						}
					});

					// A failure while creating or starting the server is only printed; the launch
					// is still reported as successful below.
					reverseServer.start();
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				Util.postSuccess(listener, launchSession);
			}
			@Override
			public void onError(ServiceCommandError error) {
				// Any launch failure marks the service disconnected. A 404 opens the store for
				// applicationID, whatever app was requested, with no listener.
				connected = false;
				
				if (error.getCode() == 404) {
					launchAppStore(getApplicationID(), null);
				}
				
				Util.postError(listener, error);
			}
		};

		ServiceCommand<ResponseListener<Object>> command = new ServiceCommand<ResponseListener<Object>>(this, uri, null, responseListener);
		command.send();
	}

	/**
	 * Start times need DIAL, so this fails when no DIAL service is found on the same device.
	 */
	@Override
	public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
		if (getDIALService() != null) {
			getDIALService().getLauncher().launchYouTube(contentId, startTime, listener);
		} else {
			Util.postError(listener, new ServiceCommandError(0, "Cannot reach DIAL service for launching with provided start time", null));
		}
	}

	/**
	 * Stores the MediaInfo duration in mediaDuration before displayMedia runs, so a known nonzero
	 * duration skips the DurationTask probe. The position becomes the start time passed to the
	 * seek.
	 */
	@Override
	public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
		String url = null; //required
		String mimeType = null; //required
		String title = null;
		String description = null;
		String iconData = null;
		long startTime = 0;

		if (mediaInfo != null) {
			url = mediaInfo.getUrl();
			mimeType = mediaInfo.getMimeType();
			title = mediaInfo.getTitle();
			description = mediaInfo.getDescription();
			startTime = mediaInfo.getPosition();
			mediaDuration = mediaInfo.getDuration();

			if (mediaInfo.getImages() != null && mediaInfo.getImages().size() > 0) {
				iconData = mediaInfo.getImages().get(0).getUrl();
			}
		}

		SubtitleInfo subtitleInfo = mediaInfo != null ? mediaInfo.getSubtitleInfo() : null;
		displayMedia(url, subtitleInfo, mimeType, title, description, startTime, iconData, listener);
	}

    /**
     * Inner rather than static so that close can press Home through this service.
     */
    class RokuLaunchSession extends LaunchSession {
    	/**
    	 * Public constructor
    	 */
    	public RokuLaunchSession() {
    		super();
    	}

    	@Override
    	public void close(ResponseListener<Object> listener) {
    		home(listener);
    	}
    }

	/**
	 * Each capability getter returns this service, because it implements every capability
	 * interface itself.
	 */
	@Override
	public KeyControl getKeyControl() {
		return this;
	}

	@Override
	public Launcher getLauncher() {
		return this;
	}

	@Override
	public MediaControl getMediaControl() {
		return this;
	}

	@Override
	public MediaPlayer getMediaPlayer() {
		return this;
	}

	@Override
	public TextInputControl getTextInputControl() {
		return this;
	}
}
