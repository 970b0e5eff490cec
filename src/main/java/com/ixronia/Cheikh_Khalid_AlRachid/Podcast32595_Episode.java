/*
 * Shows one podcast episode from a loaded playlist and controls its playback and offline caching
 * through two bound services. onStart binds the audio service and the cache service and registers
 * three local broadcast receivers. onStop unbinds and unregisters them, so the service fields are
 * usable only between a connection callback and the next stop. Clicks and menu choices reach the
 * services by direct calls when bound, or by startService intents otherwise. Broadcasts about
 * player state, position, track changes, downloads and cache status come back through loadTrack,
 * updateSeekBar, setStatusText and updateMenuItems, which redraw the controls for the track at
 * trackIndex, the index most checks compare with the service's current index.
 */
package com.ixronia.Cheikh_Khalid_AlRachid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen opened with a TRACK_INDEX extra. The playlist is not carried in the intent; it
 * comes from the podcast playlist manager's loaded playlist or from the audio service's own
 * playlist when they match.
 */
public class Podcast32595_Episode extends AndromoActivity {

	/**
	 * Row holding the play and pause buttons. updateButtons swaps its click listener between the
	 * two shared listeners, so a tap anywhere on the row toggles playback.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	/**
	 * Created with the activity on the main thread. It is used only to delay the status reset
	 * after a cached file is deleted.
	 */
	private final Handler uiHandler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so every use must
	 * handle null.
	 */
	private AudioService audioService;
	/**
	 * Set just before bindService and cleared only in onStop. A completed connection does not
	 * reset it.
	 */
	private boolean serviceBinding;
	/**
	 * True only after onServiceConnected received a non-null service, and false again after a
	 * disconnect or onStop.
	 */
	private boolean serviceBound;
	private ServiceConnection audioServiceConnection;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Same lifecycle as audioService, but for the cache service bound in onStart.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBinding;
	private boolean cacheServiceBound;
	private ServiceConnection cacheServiceConnection;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Shared with the playlist manager. onServiceConnected may replace it with the service's own
	 * object when the two match, so index changes made by the service show up here.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is loaded yet. It is set only by loadTrack after getItem returns an item,
	 * and is saved and restored under the key "Track".
	 */
	private int trackIndex = -1;
	/**
	 * The STREAM default holds only until onStart reads the preferred mode.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	/**
	 * Tint for the control icons and labels. applyTextColor replaces it with the toolbar theme
	 * colour or with the colour from the toolbar swatch.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private MenuItem goToCurrentTrackItem;
	/**
	 * Gates the download and cancel entries in both the context menu and the options menu.
	 */
	private static boolean downloadEnabled;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * -1 until onCreate looks up the label id for this podcast.
	 */
	int analyticsId = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it in the toolbar.
	 */
	private boolean shareEnabled = false;
	/**
	 * One instance of each listener is reused, so updateButtons can point the button row at either
	 * one.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch colour arrived. The bar and header then keep their layout
	 * colours, but the text colour is still applied, and a -1 text colour falls back to the theme
	 * in applyTextColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}
		applyTextColor(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast32595_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker for the "material" style.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained before anything else because onStart registers all three receivers with this
		// manager and onStop unregisters them from it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast32595_activity_title);
		// music_controls first names a ViewStub. Giving it View.NO_ID as the inflated id lets the
		// inflated controls layout keep its own id.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up only when not already cached. Registering them for a context
		// menu means a long press on play, pause or the row opens the menu built in
		// onCreateContextMenu.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		// The lookup runs once per instance; later creations of the same object keep the id they
		// already have.
		if (analyticsId == -1) {
			analyticsId = ActivityLabels.lookupId(this, "com.ixronia.Cheikh_Khalid_AlRachid.Podcast32595");
		}
		// Restores the index saved by onSaveInstanceState. The track itself is drawn in onStart,
		// which loads trackIndex once the playlist is available.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast32595_PlaylistManager.getLoadedPlaylist();
				loadTrack(index);
			}
		}
		// Ads are loaded into the content ad container here and again when the base class triggers
		// onDelayedAdLoad.
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
		// While this screen is in front, the hardware volume keys change the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyTextColor for the toolbar theme colour until onToolbarSwatchReady supplies
		// one.
		applyTextColor(-1);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so two branches that offer the same
	 * entry cannot add it twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	/**
	 * Builds entries 11 to 19. Beyond the header, entries appear only once the cache service is
	 * bound and a playlist exists. Three branches choose the playback entries: a remote file not
	 * yet cached, no audio service, or a bound audio service. Rewind and delete are then added
	 * independently of the branch.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			// Remote file that is not in the cache: offers download and cancel where allowed,
			// stream, and pause or stop when the service is on this track.
			if (audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String fileUri = getCurrentFileUri();
				CacheItem.CacheState status = CacheItem.CacheState.NONE;
				if (audioCacheService != null) {
					status = audioCacheService.getStatus(fileUri);
				}
				// Streaming is offered unless the file is already streaming, downloading,
				// downloaded, playing or paused. For example, a NONE or QUEUED state still allows
				// it.
				boolean canStream = status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED;
				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is pointless at position zero, so it appears only when the seek bar has
			// progress.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCacheService.isCached(getCurrentFileUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Handles the entries from onCreateContextMenu. Entries 14, 15 and a successful 11 leave the
	 * switch through break and reach the common tail; the rest return at once. Unknown ids go to
	 * the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case 11:
				if (playlist != null) {
					// Download-and-play builds a pending play intent for this track and hands it
					// to the cache service. When bound it is passed directly; otherwise it goes in
					// a DOWNLOAD intent with AUTOPLAY set, so playback can begin after the
					// download.
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						PendingIntent playIntent = Podcast32595.createPlayIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next());
						if (audioCacheService != null) {
							audioCacheService.enqueueDownloadFull(getCurrentFileUri(), false, true, playIntent);
						} else {
							intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", true);
							intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 12:
				// Plain download with no autoplay. When the cache service is not bound, the intent
				// route starts it with the same request.
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 13:
				// Cancel has no intent fallback, so it does nothing unless the cache service is
				// bound.
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14:
				// Forces streaming whatever the preferred mode is. Entry 15 below uses the
				// preference instead.
				playTrack(PlayMode.STREAM);
				break;
			case 15:
				playTrack(playbackMode);
				break;
			case 16:
				// Pause is sent only when the service is on this track.
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 17:
				if (isCurrentPlaylistPlaying()) {
					// Sent as a command through startService, so the service acts on it even
					// though this activity is bound to it.
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18:
				if (isCurrentPlaylistPlaying()) {
					// Rewinds the service to 0. The progress cleared is that of the playlist's
					// current item, which may differ from the shown track, and the seek bar resets
					// only when the shown track is the active one.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 19:
				// Deletes the cached copy directly or through a DELETE intent that starts the
				// cache service.
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// References to these four items are kept so onPrepareOptionsMenu, updateMenuItems and
		// updateGoToTrackItem can toggle them without searching the menu again.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go-to is shown only when the service holds this playlist, has a current index, and that
		// index differs from the shown track. For example, the service on index 3 while the screen
		// shows 5 shows it; both on 5 hides it.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.matches(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}
		// Download needs a remote, uncached file whose state allows a new download. Cancel needs
		// the file to be queued or downloading. Delete needs a remote file that is cached. Without
		// the cache service or a playlist, all three stay hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownloadUri = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri);
			if (downloadItem != null) {
				downloadItem.setVisible(canDownloadUri && canDownload(fileUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(canDownloadUri && isQueuedOrDownloading(fileUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFileUri());
				} else {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentFileUri(), false);
				} else {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			// Jumps to the service-side current index held in the shared playlist. messageId is
			// assigned on both non-returning paths, so the toast always gets a real string
			// resource.
			case R.id.goto_current_track:
				int messageId = -1;
				if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
						return true;
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				// Opens the preferences screen; onStart re-reads the play mode when this screen
				// returns.
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.rewind:
				// Same rewind sequence as context entry 18.
				if (isCurrentPlaylistPlaying()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.share:
				// Builds "title (artist, album, date) uri" from whichever parts are present. For
				// example, title "Ep 4", artist "A", no album and a parsable date give "Ep 4 (A,
				// <abbreviated date>) " followed by the uri. An unparsable date is left out. With
				// no artist, album or date, the title is used alone.
				String infoText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String audioItemTitle = audioItem.title;
						String audioItemArtist = audioItem.artist;
						String audioItemAlbum = audioItem.album;
						String audioItemDate = audioItem.date;
						boolean hasArtist = audioItemArtist != null && audioItemArtist.length() > 0;
						boolean hasAlbum = audioItemAlbum != null && audioItemAlbum.length() > 0;
						boolean hasDate = audioItemDate != null && audioItemDate.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							String infoLine = audioItemTitle + " (";
							if (hasArtist) {
								infoLine += audioItemArtist;
								if (hasAlbum) {
									infoLine += ", " + audioItemAlbum;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(audioItemDate);
									if (parsedDate != null) {
										infoLine += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								infoLine += audioItemAlbum;
								if (hasDate) {
									Date parsedDate = DateParser.parse(audioItemDate);
									if (parsedDate != null) {
										infoLine += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(audioItemDate);
								if (parsedDate != null) {
									infoLine += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							infoLine += ")";
							audioItemTitle = infoLine;
						}
						infoText = audioItemTitle + " ";
						infoText += audioItem.uri;
					}
					title = infoText;
				}
				// The text goes through the listening_to string resource as its format argument
				// and is offered to any app that accepts plain-text sends.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(sendIntent);
				return true;
			case R.id.stop:
				// Same stop command as context entry 17.
				if (isCurrentPlaylistPlaying()) {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Read back in onCreate so a recreated screen shows the same episode.
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist loadedPlaylist = Podcast32595_PlaylistManager.getLoadedPlaylist();
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the ad load from onCreate once the base class signals a delayed load.
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A track index restored or kept from before takes precedence over the intent extra. The
		// extra is used only when no track has been loaded yet.
		if (playlist == null) {
			playlist = Podcast32595_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			if (trackIndex != -1) {
				index = trackIndex;
				loadTrack(index);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		// Re-read on every start, so a change made on the preferences screen applies on return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		Intent intent;
		// The two flags keep a repeated onStart from opening a second connection while a bind is
		// still pending. serviceBinding is set before bindService, and onStop unbinds and resets
		// both flags whether or not the bind has completed.
		if (!serviceBound && !serviceBinding) {
			// The service comes from the binder's serviceReference. If that yields null, the
			// connection is ignored and serviceBound stays false.
			audioServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
					if (audioService == null) {
						return;
					}
					serviceBound = true;
					updateSeekBar();
					// Reconciles the playlists. An empty service playlist adopts ours. A different
					// one is taken over only as the existing comment describes. A matching one
					// replaces our object with the service's, so both share current index and
					// state.
					if (playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist == null || servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						} else {
							if (!playlist.matches(servicePlaylist)) {
								// Only take over the service when it is not busy with its own playlist
								if (servicePlaylist.playerState != AudioService.PlayerState.Preparing && servicePlaylist.playerState != AudioService.PlayerState.Playing && servicePlaylist.playerState != AudioService.PlayerState.Paused) {
									audioService.setPlaylist(playlist);
									audioService.playerType = 2;
								}
							} else {
								playlist = servicePlaylist;
							}
						}
						// Re-evaluates the go-to item now that the service's playlist and index
						// are known.
						supportInvalidateOptionsMenu();
						if (audioService != null) {
							// If the service is paused on the same item as this track, the time
							// label starts blinking to show the pause.
							if (playlist.getCurrentIndex() == trackIndex) {
								if (audioService.state == AudioService.PlayerState.Paused) {
									AudioItem currentItem = playlist.getCurrentItem();
									if (currentItem != null && currentItem.matches(audioService.getCurrentItem())) {
										startBlinking();
									}
								}
							}
						}
					} else {
						// With no playlist of its own, the screen adopts the service's playlist
						// only when the player type is 2 and its className equals this class or
						// this class name contains its name, then shows its current track.
						Playlist servicePlaylist = audioService.getPlaylist();
						if (servicePlaylist != null && servicePlaylist.size() > 0) {
							if (audioService.getPlayerType() == 2) {
								String currentClassName = Podcast32595_Episode.this.getClass().getName();
								if (currentClassName.equals(servicePlaylist.className) || currentClassName.contains(servicePlaylist.name)) {
									playlist = servicePlaylist;
									loadTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					serviceBound = false;
					audioService = null;
				}
			};
			serviceBinding = true;
			intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// cacheServiceBound is set even when the reference yields null; later code
					// therefore still checks audioCacheService itself.
					audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheServiceBound = true;
					if (audioCacheService != null) {
						// Loads the shared cache file, then calls mergeAndDeleteCache with this
						// podcast's own file name. The already-bound branch below repeats the same
						// pair on each start.
						audioCacheService.loadFile("audio_cache.dat");
						audioCacheService.mergeAndDeleteCache("Podcast32595_cache.dat");
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null) {
								updateCacheStatus(item.uri);
								// Saved progress is restored only when the service is not on this
								// track; otherwise updateSeekBar shows the live position.
								boolean isCurrentTrackPlaying = false;
								if (audioService != null) {
									if (playlist.matches(audioService.getPlaylist())) {
										if (audioService.currentIndex == trackIndex) {
											isCurrentTrackPlaying = true;
										}
									}
								}
								if (!isCurrentTrackPlaying) {
									restoreDownloadProgress(item.uri);
								}
							}
							updateMenuItems();
						}
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheServiceBound = false;
					audioCacheService = null;
				}
			};
			cacheServiceBinding = true;
			// startService comes before bindService so the cache service stays running after this
			// activity unbinds in onStop. BIND_ADJUST_WITH_ACTIVITY makes the service's priority
			// follow this activity's visibility.
			intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.loadFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Podcast32595_cache.dat");
		}
		// onStop unregisters each receiver and nulls its field, so these checks register each one
		// exactly once per start.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		// Covers a service that is already bound. On a fresh bind, onServiceConnected runs
		// updateSeekBar again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is requested before the unbind below clears audioCacheService.
		AudioCacheService.requestSaveCache(this, audioCacheService);
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Nulling the cached views forces fresh lookups. With seekBar null, progressUpdater
		// returns at its first check and the one-second refresh loop ends.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Prefers the cache state of the file and falls back to defaultState only when that state is
	 * NONE or no cache service is bound. For example, a downloaded track that is playing shows
	 * DOWNLOADED, while an uncached one shows PLAYING.
	 */
	private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState defaultState) {
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultState;
	}

	/**
	 * -1 resolves the toolbar theme's text colour. If the theme attribute is absent (id 0), the
	 * previous textColor stays. Icons are tinted with SRC_IN so only their shapes take the colour.
	 */
	private void applyTextColor(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			textColor = toolbarTextColor;
		}
		ImageView playImage = findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentText = findViewById(R.id.time_current);
		if (currentText != null) {
			currentText.setTextColor(textColor);
		}
		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(textColor);
		}
		TextView totalText = findViewById(R.id.time_total);
		if (totalText != null) {
			totalText.setTextColor(textColor);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(textColor);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(textColor);
		}
	}

	/**
	 * True only when all four hold: service bound, playlist loaded, service on an equal playlist,
	 * and service index equal to the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * Checks only that the service holds an equal playlist, not the track or whether anything is
	 * playing. Stop, rewind and the go-to item rely on this looser test.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False without a cache service; otherwise true only for QUEUED or DOWNLOADING.
	 */
	private boolean isQueuedOrDownloading(String fileUri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(fileUri);
		return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * startService keeps the player running independently of the binding. If not yet bound, it
	 * also binds with the same intent; otherwise the seek bar is refreshed from the bound service.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Does nothing without a playlist or with an invalid trackIndex. A bound service first
	 * receives this playlist, so the TRACK_INDEX in the intent refers to it. Local and asset items
	 * play at once. Remote, non-live items need the cache service and then play from cache,
	 * stream, or download according to cache state and playMode.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			Intent intent;
			if (item.isLocal() || item.isAsset()) {
				intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
				// Playback starts where the seek bar stands, in milliseconds. For example,
				// progress 60000 starts at one minute, and the same value is stored as the file's
				// saved progress.
				int startTime = getSeekPosition();
				intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", startTime);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, startTime);
				}
				setStatusText(CacheItem.CacheState.PLAYING);
				startAudioService(intent);
			} else if (!item.source.isLiveStream() && item.isRemote()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				// A cached file is labelled PLAYING unless the service is already streaming this
				// very file, in which case it is labelled STREAMING.
				if (audioCacheService.isCached(item.uri)) {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
					int startTime = getSeekPosition();
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", startTime);
					audioCacheService.setProgress(item.uri, startTime);
					CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
					if (audioService != null) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (isCurrentFile(currentServiceItem.uri) && audioService.isStreaming()) {
							status = CacheItem.CacheState.STREAMING;
						}
					}
					setStatusText(status);
					startAudioService(intent);
				} else if (playMode == PlayMode.STREAM) {
					intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 2);
					int startTime = getSeekPosition();
					intent.putExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_TO", startTime);
					audioCacheService.setProgress(item.uri, startTime);
					CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
					if (audioService != null) {
						AudioItem currentServiceItem = audioService.getCurrentItem();
						if (isCurrentFile(currentServiceItem.uri) && audioService.isPlayingLocalFile()) {
							status = CacheItem.CacheState.PLAYING;
						}
					}
					setStatusText(status);
					startAudioService(intent);
				} else {
					// Download mode queues the file only when its state allows a new download,
					// saving the seek position first so it can resume there. Without external
					// storage nothing is queued and a toast explains why.
					if (canDownload(item.uri)) {
						String fileUri = item.uri;
						if (fileUri != null && fileUri.length() > 0) {
							if (NetworkUtil.isExternalStorageAvailable()) {
								audioCacheService.setProgress(item.uri, getSeekPosition());
								if (!audioCacheService.enqueueDownload(fileUri, true)) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * False without a cache service. Otherwise false for QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, so NONE, CANCELLED or ERROR allow a new download.
	 */
	private boolean canDownload(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uri);
		return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Null or empty URIs never match, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Callers compare
	 * against it or pass it on to the cache service.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Only pauses when the service is on the shown track. The cache state is marked PAUSED before
	 * the PAUSE command is sent.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) {
			return;
		}
		boolean onCurrentTrack = false;
		if (playlist.matches(audioService.getPlaylist())) {
			if (audioService.currentIndex == trackIndex) {
				onCurrentTrack = true;
			}
		}
		if (!onCurrentTrack) {
			return;
		}
		if (audioCacheService != null) {
			audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
		}
		Intent intent = new Intent("com.ixronia.Cheikh_Khalid_AlRachid.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * The seek bar value in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Moves the bar to the stored position only when it is above 0, so a fresh file keeps whatever
	 * the bar already shows.
	 */
	private void restoreDownloadProgress(String uri) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(uri);
			if (position > 0 && getSeekBar() != null) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.formatMillis(position));
			}
		}
	}

	/**
	 * An index with no item leaves everything unchanged, including trackIndex. Otherwise
	 * trackIndex is set first, because the status, progress and menu helpers below read it through
	 * getCurrentFileUri.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		trackIndex = index;
		String currentTitle = item.title;
		String currentDescription = item.description;
		String dateString = "";
		if (item.date != null && item.date.length() > 0) {
			// A parsable date is shown relative to now with abbreviated units, for example two
			// hours ago. An unparsable one is shown as raw text.
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				dateString = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateString = item.date;
			}
		}
		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(currentTitle);
		}
		TextView trackText = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// Positions are shown one-based. For example, index 0 in a 12-item playlist passes 1
			// and 12 to the x_of_y string.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(text);
				trackText.setVisibility(View.VISIBLE);
			}
		} else if (trackText != null) {
			trackText.setVisibility(View.GONE);
		}
		TextView dateText = findViewById(R.id.date_text);
		if (dateString != null && dateString.length() > 0) {
			if (dateText != null) {
				dateText.setText(dateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else if (dateText != null) {
			dateText.setVisibility(View.GONE);
		}
		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(currentDescription != null ? currentDescription : getString(R.string.no_description));
		}
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		String trackArtist = "";
		if (trackArtist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(trackArtist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}
		// Shows the cache label and hides the progress bar unless a download of this file is
		// running, then restores any saved position.
		updateCacheStatus(item.uri);
		CacheItem.CacheState status = CacheItem.CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(item.uri);
		}
		if (status != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		restoreDownloadProgress(item.uri);
		// Item durations are in seconds and the bar works in milliseconds. For example, 1800 gives
		// a maximum of 1,800,000. A duration of 0 keeps the previous maximum and total text.
		if (item.duration > 0) {
			setTotalTimeText(TimeFormat.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		updateGoToTrackItem();
		updateMenuItems();
		// Redraws the controls from the service's current state, using the same mapping as the
		// STATE_CHANGED broadcast handler.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());
			AudioService.PlayerState playerState = audioService.getState();
			if (playerState == AudioService.PlayerState.Playing) {
				updateSeekBar();
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
			} else if (playerState == AudioService.PlayerState.Paused) {
				startBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
			} else if (playerState == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				stopBlinking();
				setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
			} else if (playerState == AudioService.PlayerState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityLabels.lookupName(this, analyticsId)).append(")");
	}

	/**
	 * Shows pause while playing and play otherwise, and points the row's click at the matching
	 * action. The views are looked up lazily in case they were not found in onCreate.
	 */
	private void updateButtons(boolean playing) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
			setStatusText(audioCacheService.getStatus(uri));
		}
	}

	/**
	 * Changes only the items whose visibility differs from the wanted value. The options menu is
	 * invalidated once, and only if anything changed. Here cancel is shown only while the state is
	 * DOWNLOADING.
	 */
	private void updateMenuItems() {
		boolean needsUpdate = false;
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		} else {
			String fileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean canDownloadUri = audioItem != null && audioItem.isRemote() && !audioCacheService.isCached(fileUri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean showDownloadItem = canDownloadUri && canDownload(fileUri);
				if (visible != showDownloadItem) {
					downloadItem.setVisible(showDownloadItem);
					needsUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean showCancelDownloadItem = canDownloadUri && audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
				if (visible != showCancelDownloadItem) {
					cancelDownloadItem.setVisible(showCancelDownloadItem);
					needsUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean showDeleteItem = audioItem != null && audioItem.isRemote() && audioCacheService.isCached(getCurrentFileUri());
				if (visible != showDeleteItem) {
					deleteItem.setVisible(showDeleteItem);
					needsUpdate = true;
				}
			}
		}
		if (needsUpdate) {
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setStatusMessage(String text) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * STOPPED and READY show an empty label; every other state shows its own label.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the bar up only when the cached reference is null, for example after onStop cleared
	 * it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Always re-finds the bar, since onStop may have nulled it. A prepared service on this track
	 * supplies live duration and position and starts the one-second refresh while playing.
	 * Otherwise the bar shows the cache's saved progress for the shown track, or 0.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist());
		if (isCurrentTrackPlaying) {
			isCurrentTrackPlaying = audioService.currentIndex == trackIndex;
		}
		if (audioService.isPrepared() && isCurrentTrackPlaying) {
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTimeText(TimeFormat.formatMillis(duration));
			} else {
				setTotalTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && audioItem != null) {
				int seekPosition = audioCacheService.getProgress(audioItem.uri);
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist());
						if (isCurrentTrackPlaying) {
							isCurrentTrackPlaying = audioService.currentIndex == trackIndex;
						}
						if (isCurrentTrackPlaying) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUri(), progress);
						}
					}
				}
			}
		});
		// The pause button shows only when the service is playing this very track, not merely
		// playing something.
		boolean playing = audioService.isPlaying();
		if (playing) {
			playing = isCurrentTrackPlaying;
		}
		updateButtons(playing);
	}

	/**
	 * Runs once a second while the service plays. It reschedules itself only while playing, so
	 * pausing or stopping ends the loop, as does onStop nulling seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isCurrentTrackPlaying = playlist != null && playlist.matches(audioService.getPlaylist());
				if (isCurrentTrackPlaying) {
					isCurrentTrackPlaying = audioService.currentIndex == trackIndex;
				}
				if (isCurrentTrackPlaying) {
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private final class PlayClickListener implements View.OnClickListener {
		private PlayClickListener() {
		}

		@Override
		public final void onClick(View view) {
			// Uses the preferred play mode, as context entry 15 does.
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		private PauseClickListener() {
		}

		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * Flipped on each blink tick, so the time label alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible;

	// Toggles the current time label so that it blinks while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Does nothing until the time label has been looked up. It forces the label visible so a stop
	 * mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null && currentTimeText != null) {
			blinkController.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Same rule as in onPrepareOptionsMenu, plus trackIndex must be set. The menu is invalidated
	 * only when visibility actually changes.
	 */
	private void updateGoToTrackItem() {
		final boolean visible;
		if (goToCurrentTrackItem != null) {
			visible = audioService != null && trackIndex != -1 && isCurrentPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (goToCurrentTrackItem.isVisible() != visible) {
				goToCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Every action except LOADED is ignored unless its FROM_URI or FILE extra equals the shown
	 * track's URI. LOADED is matched by cache file name instead.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILENAME");
				// Only the two files loaded in onStart refresh the menu.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast32595_cache.dat"))) {
					updateMenuItems();
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// A finished download, or one already present, hides the bar and relabels
						// the file DOWNLOADED.
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (audioCacheService != null) {
							if (playlist == null) {
								return;
							}
							// The service's current position is saved with DOWNLOADED. When the
							// audio service is not on this track, only the status is set.
							int seekPosition = -1;
							if (isCurrentTrackActive()) {
								seekPosition = audioService.getCurrentPosition();
							}
							if (seekPosition != -1) {
								audioCacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms, then is replaced by the playing or
					// paused state or by the current cache state.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (uiHandler != null) {
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
								} else if (audioCacheService != null) {
									setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					// The toast is shown at once, independent of the delayed status reset above.
					Toast.makeText(Podcast32595_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							// A message from the cache service is shown inside the error_message
							// format; without one, the generic ERROR label is used.
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						updateMenuItems();
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE");
				if (fileUri != null && fileUri.length() > 0) {
					if (fileUri.equals(getCurrentFileUri())) {
						String stateName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATUS");
						if (stateName != null) {
							// valueOf requires the STATUS extra to be the exact name of a
							// CacheState constant; any other name throws IllegalArgumentException.
							setStatusText(CacheItem.CacheState.valueOf(stateName));
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles download progress, cancellation and errors for the shown file only.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						long progress = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							setStatusMessage(TimeFormat.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							// The bar works in kilobytes as returned by TimeFormat.toKilobytes. It
							// stays visible while progress is below the total and hides once they
							// are equal. A total of 0 (unknown size) shows only the byte count.
							int progressKB = TimeFormat.toKilobytes(progress);
							int totalKB = TimeFormat.toKilobytes(total);
							if (downloadProgress == null) {
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(totalKB);
								downloadProgress.setProgress(progressKB);
								downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusMessage(TimeFormat.formatByteCount(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String errorMessage = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheItem.CacheState.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to player state, position, track and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.STATE_CHANGED".equals(action)) {
				boolean isCurrentTrackPlaying = false;
				String stateName = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.STATE");
				int playerType = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.CURRENT_ITEM");
				// A state change counts for this screen only when the player type is 2, the
				// playlist's current index is the shown track, and the broadcast item matches it.
				// Any other change resets the controls to stopped.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (item.matches(currentItem)) {
						isCurrentTrackPlaying = true;
					}
				}
				if (isCurrentTrackPlaying) {
					// The STATE extra must name a PlayerState constant, or valueOf throws.
					AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
					updateButtons(playerState == AudioService.PlayerState.Playing);
					if (playerState == AudioService.PlayerState.Playing) {
						updateSeekBar();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					} else if (playerState == AudioService.PlayerState.Paused) {
						startBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
					} else if (playerState == AudioService.PlayerState.Stopped) {
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					} else if (playerState == AudioService.PlayerState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(audioItem.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// The go-to item is re-checked only once playback actually starts.
					if (playerState == AudioService.PlayerState.Playing) {
						updateGoToTrackItem();
					}
				} else {
					resetSeekBar();
					updateButtons(false);
					stopBlinking();
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.FILE");
				// Position updates move the bar and are stored as the file's saved progress, so a
				// later restart resumes there.
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.formatMillis(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(fileUri, seekPosition);
					}
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.ixronia.Cheikh_Khalid_AlRachid.extra.TRACK_INDEX", -1);
				// The service moved to another index, so the screen follows it. An index equal to
				// the shown one needs no reload.
				if (newTrackIndex != trackIndex) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.ixronia.Cheikh_Khalid_AlRachid.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
}
