/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService. On creation the playlist is either built at once from resource arrays or, when it
 * is expandable, requested from Audio590897_PlaylistManager, whose local broadcasts later deliver
 * it; each new playlist is handed to the service through syncServicePlaylist. Player buttons,
 * options items and per-row context menu items become intents for AudioService, AudioCacheService
 * and SetRingtoneService. Track info is fetched by background tasks and shown in a dialog, and its
 * fields and flags go through the instance Bundle across re-creation. onStart binds the service
 * and registers three local receivers; onStop undoes both, so the service reference and receivers
 * are only live between them.
 */
package com.zenmetro.laguindonesiatimur;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player control buttons and as the list adapter's row click and
 * row context menu callback.
 */
public class Audio590897 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Shuffle and repeat modes are stored by enum name under these keys in the getPrefs file and
	 * turned back into enums with valueOf.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys live in getPreferences(MODE_PRIVATE), a different file from getPrefs;
	 * savePlaybackState writes them and refreshPlaylistView reads the list position back.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYLIST_KEY = "playerState";

	/**
	 * Used by buildNowPlayingText: the artist, album and year go inside brackets joined by ", ",
	 * and a remote URL is joined to the text with a single space.
	 */
	private static final String ARTIST_ALBUM_SEPARATOR = ", ";
	private static final String NOW_PLAYING_SEPARATOR = " ";

	/**
	 * Keys for the instance Bundle: onSaveInstanceState writes the track info dialog state,
	 * refresh flags and status text under them and onCreate reads them back.
	 */
	private static final String TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_URL_KEY = "LastBad7Html";
	private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
	private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_KEY = "NeedRefreshAction";
	private static final String EXPAND_KEY = "PlaylistIsExpandable";
	private static final String STATUS_KEY = "StatusText";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

	/**
	 * Milliseconds between progressUpdater runs while the service is playing.
	 */
	private static final int TIME_CHECK_INTERVAL = 1000;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. The request code 50 stays
	 * apart from the permission request codes 1 to 3, which are the sound types themselves.
	 */
	static final int RC_TRACK_INFO_DIALOG = 2;
	static final int RC_GETTING_TRACK_INFO = 3;
	private static final int RC_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;

	private int toolbarColor;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing, so it can
	 * be saved in the Bundle and compared with the no_track string.
	 */
	private String statusText;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
	 * null because it stays null until the binding completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set by cacheConnection; while audioCacheService is null, cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so a running refresh does not outlive the visible activity.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * The dialog's content view, inflated once in onCreateDialog, filled in onPrepareDialog and
	 * read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Package-private, so code elsewhere in the package and the static helpers below can set them;
	 * all are saved to and restored from the Bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched. Set before showing the progress dialog, cleared when
	 * the fetch ends or is cancelled, and saved so a re-created activity knows a fetch was
	 * underway.
	 */
	AudioItem pendingItem;

	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by isUrlChanged and restored from the Bundle; volatile makes a write from any thread
	 * visible to that read.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the playlist comes through the playlist manager instead of straight from
	 * resources; onStop then saves it and onRestart reloads the banner.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no AutoPlayTrack is waiting, refreshPlaylistView and onServiceConnected start
	 * row 0 and clear it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The options menu's refresh item, or null when the menu is not built yet or the item was
	 * removed because needRefresh is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only when a spin was asked for while refreshMenuItem was null; onCreateOptionsMenu
	 * starts it once the item exists.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is on screen; the OK button and cancel clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate takes AppNames.getDefaultId; used for the share text fallback.
	 */
	int appNameIndex = -1;

	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission grant;
	 * -1 in both means nothing is pending, and every outcome resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Tints for the player icons and text until applyThemeColors replaces them from the theme or
	 * toolbar colors.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true once onServiceConnected runs; bindRequested is true from bindService
	 * until onStop unbinds. onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted runnables run on that thread's looper,
	 * the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Row index from the launch intent's "AutoPlayTrack" extra, or -1 (NO_POSITION) when none; it
	 * is cleared after one attempt to play it.
	 */
	private int autoPlayTrack = -1;


	@Override
	public final void onItemClick(int itemIndex) {
		// A negative index, such as NO_POSITION from a row no longer bound, is ignored.
		if (itemIndex < 0) {
			return;
		}
		playItem(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each added item uses its group id as the action (6 info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and the row index as its item id, which onContextItemSelected reads back.
	 * The info entry appears only for a non-null item, and the ringtone entry also needs a
	 * voice-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isVoiceCapable()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present; for example title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item gets " "
	 * and its URL appended. Without a title only the URL is used, and with neither the inner text
	 * is "". The result always goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				StringBuilder builder = new StringBuilder(item.title);
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					builder.append(" (");
					if (hasArtist) {
						builder.append(artist);
						if (hasAlbum) {
							builder.append(ARTIST_ALBUM_SEPARATOR).append(album);
						}
						if (hasYear) {
							builder.append(ARTIST_ALBUM_SEPARATOR).append(year);
						}
					} else if (hasAlbum) {
						builder.append(album);
						if (hasYear) {
							builder.append(ARTIST_ALBUM_SEPARATOR).append(year);
						}
					} else {
						if (hasYear) {
							builder.append(year);
						}
					}
					builder.append(")");
				}
				nowPlaying = builder.toString();
				// For remote items the URL is appended after the bracketed part, so a shared text
				// points at the stream.
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += NOW_PLAYING_SEPARATOR;
					}
					nowPlaying += item.url;
				}
			} else {
				// An item without a title falls back to its URL alone.
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the pending type and row, then checks external storage write permission. If it is
	 * missing, either explains it first in a confirm dialog or asks at once, using the sound type
	 * (1 to 3) as the request code so onRequestPermissionsResult can map the grant back. With the
	 * permission held it maps the type to a RingtoneManager type and clears the pending state.
	 */
	private void setSoundWithPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// default falls through into the negative case, so any button other
							// than OK drops the pending request.
							switch (which) {
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio590897.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRingtoneType);
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(Audio590897.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing but
			// still clears the pending state below.
			switch (ringtoneType) {
				case 1:
					setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590897_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returning from the system write-settings screen: with the grant, the pending request resumes
	 * through setSoundWithPermission, which still checks storage permission; without it, the
	 * pending request is dropped. Other request codes only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service before asking it to play the playlist's
	 * current index (0 with no playlist). Pause and stop are sent only when the service is bound.
	 * Prev and next go to the service only when it is on this playlist; otherwise they just move
	 * the local cursor and redraw the rows without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
				// counts as on and turns shuffle off.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each step.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the row index and the group id the action. NO_POSITION and unknown groups go
	 * to super. Groups 1 to 4 and 6 match onCreateItemContextMenu; 11 to 19 cover download,
	 * cancel, play, pause, stop, rewind and delete on a row.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			// Only stores the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(RC_GETTING_TRACK_INFO);
					}
				}
				return true;

			// From API 23, setting a system sound needs the separate write-settings grant, so
			// without it the user is sent to the settings screen first; otherwise the storage
			// permission check runs straight away.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			// Shares buildNowPlayingText for the row as plain text, falling back to the app name
			// when that text is empty; a missing item or playlist only shows a toast.
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							String text = nowPlaying.length() == 0
									? getString(R.string.listening_to, AppNames.getName(this, appNameIndex))
									: nowPlaying;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			// Download then play: wraps a PLAY intent for this row, with the playlist id, manager
			// prefix, title and a PendingIntent that reloads the playlist file, into a
			// PendingIntent that the cache service fires after downloading. Each PendingIntent
			// gets a fresh request code from RequestCodes.next() so it is not matched with an
			// earlier one. Live streams and non-cacheable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int notificationId = RequestCodes.next();
						// Refers to the same Playlist object; only its id is written into the
						// intent.
						Playlist playlistCopy = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent(
								"com.zenmetro.laguindonesiatimur.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
						if (playlistCopy != null)
							playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_ID", playlistCopy.id);
						playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_MANAGER_PREFIX",
								Audio590897_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TITLE", title);
						Intent loadPlaylistIntent = Audio590897_PlaylistManager.createLoadIntent(this,
								"Audio590897_playlist.json");
						playIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadPlaylistIntent,
										0));
						PendingIntent autoplayIntent = PendingIntent.getService(this,
								notificationId,
								playIntent,
								0);
						// Without a PendingIntent nothing could start playback after the download,
						// so the action stops with an error toast.
						if (autoplayIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the URL and autoplay extras asks the service to start and do the
						// same.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url,
									false,
									true,
									autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;

			// Download only, with autoplay off; the same cacheable and non-live checks apply.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.url);
						} else {
							Intent intent = new Intent("com.zenmetro.laguindonesiatimur.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.zenmetro.laguindonesiatimur.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// Cancelling a download needs the bound cache service; with it unbound this does
			// nothing.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancel(audioItem.url);
					}
				}
				return true;

			// Both groups simply play the row, as a row click does.
			case 14:
			case 15:
				playItem(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pauses only when the service is on this playlist and this row is its current track,
			// and turns off auto-resume first so the pause sticks.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// Stops under the same conditions as pause: this playlist and this row as the
			// service's current track.
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;

			// Rewind: for the row that is playing, seeks the service to 0 and resets its stored
			// cache progress; for any other row only the stored progress is reset, which needs the
			// bound cache service. Rows are redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Deletes the cached copy through the bound service or, when unbound, a DELETE intent
			// with the URL.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.url);
						} else {
							Intent intent = new Intent(
									"com.zenmetro.laguindonesiatimur.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zenmetro.laguindonesiatimur.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the music controls, wires the buttons and list, restores dialog state from the
	 * Bundle and reads the autoplay extra. Then, unless the playlist manager is already loading or
	 * expanding, it either sends a LOAD to the manager (expandable playlist) or builds the
	 * playlist from resource arrays at once. The service is not bound until onStart, so autoplay
	 * waits for onServiceConnected or the manager's broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio590897_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps its own layout id, so later lookups of
			// R.id.music_controls still find it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		// The layout must contain R.id.recycler; the list is used below without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameIndex == -1) {
			appNameIndex = AppNames.getDefaultId(this);
		}
		// true when a track info dialog was showing or being prepared
		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {
			// showingTrackInfo is restored as well, so onPrepareDialog refills the dialog the
			// framework restores.
			showingTrackInfo = hadTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_KEY);
			lastBadUrl = savedInstanceState.getString(LAST_BAD_URL_KEY);
			pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_KEY);
			// A fetch that was still running also counts, which makes the load below use a maximum
			// age of 0.
			if (pendingItem != null) hadTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			// 0 when the dialog was not showing, since onSaveInstanceState writes the offset only
			// then.
			trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshAnimating = savedInstanceState.getBoolean(PROGRESS_KEY);
			needRefresh = savedInstanceState.getBoolean(REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPAND_KEY);
		}
		Intent intent = getIntent();
		// After a re-creation the launch intent's autoplay was already served.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
					RecyclerView.NO_POSITION);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Another load or expand already underway will deliver the playlist by broadcast, so none
		// is started here.
		boolean fromExisting = Audio590897_PlaylistManager.isLoadingOrExpanding(this);
		if (!fromExisting) {
			int trackTypesId = R.array.Audio590897_track_types;
			int trackFilesId = R.array.Audio590897_track_files;
			playlistExpandable = Playlist.isExpandable(this,
					trackTypesId,
					trackFilesId);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is 0 when a track info dialog was showing or being fetched
				// before re-creation. Otherwise it is one day. On a fresh start both flags are
				// false.
				long maxAgeMillisecs = (!showingTrackInfo && !hadTrackInfo) ?
						DateUtils.DAY_IN_MILLIS : 0L;
				Intent loadIntent = new Intent("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.action.LOAD",
						null,
						this,
						Audio590897_PlaylistManager.class);
				loadIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590897_playlist.json");
				loadIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
				startService(loadIntent);
			} else {
				// The non-expandable path builds the playlist synchronously with the stored
				// shuffle and repeat modes and the class name as id, and shows it immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio590897/playlist_1030161_748712_590897";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this,
								R.array.Audio590897_track_files,
								R.array.Audio590897_track_titles,
								R.array.Audio590897_track_descriptions,
								R.array.Audio590897_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are derived again from the resources; after re-creation
			// the Bundle values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio590897_track_types,
						R.array.Audio590897_track_files);
				needRefresh = playlistExpandable;
			}
			// Resumes the refresh spin for an expansion started by an earlier instance.
			if (Audio590897_PlaylistManager.isExpanding(this)) {
				startRefreshSpin();
			}
		}
		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd();
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Runs once per id until removeDialog; afterwards showDialog reuses the dialog and only
	 * onPrepareDialog runs again. The info dialog's view is stored in trackInfoView for
	 * onPrepareDialog to fill. Cancelling the progress dialog stops the running lookup and removes
	 * the dialog, so the next request builds a new one; with no task set the cancel leaves state
	 * as it is.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case RC_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case RC_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(RC_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = pd;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the action bar when showShareAction is set, else removed. The
	 * refresh item stays only when needRefresh is set, and a spin that was asked for before the
	 * menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshSpin();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd();
	}

	/**
	 * Cancels the lookup and drops the pending item and the service reference, so later callbacks
	 * find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text when it has a track (but not the no_track
	 * text), adding the URL for a remote item, then the playlist's current item, then the app
	 * name. Refresh saves the list position and starts an expansion. The shuffle items leave
	 * handled false, so super also sees them; the repeat items count as handled only with a
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.share:
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += NOW_PLAYING_SEPARATOR;
						}
						nowPlaying += currentItem.url;
					}
				} else if (playlist != null) {
					int currentItemIndex = playlist.getCurrentIndex();
					if (currentItemIndex != RecyclerView.NO_POSITION) {
						AudioItem currentItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(currentItem);
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppNames.getName(Audio590897.this, appNameIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				startPlaylistLoad();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position, player state and current index each time the activity leaves
		// the foreground.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Runs on every showDialog. The info dialog is filled only while showingTrackInfo is set; each
	 * section (artist, album, year, stream, description) is shown with its text or hidden with its
	 * heading and divider when empty. For the progress dialog it starts the lookup chosen by the
	 * item's type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			default:
				break;

			case RC_TRACK_INFO_DIALOG:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistDividerView != null) artistDividerView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistDividerView != null) artistDividerView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumDividerView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumDividerView != null) albumDividerView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumDividerView != null) albumDividerView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearDividerView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearDividerView != null) yearDividerView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearDividerView != null) yearDividerView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					View metaHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View metaDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView metaTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (metaHeadingView != null) metaHeadingView.setVisibility(View.VISIBLE);
						if (metaDividerView != null) metaDividerView.setVisibility(View.VISIBLE);
						if (metaTextView != null) {
							metaTextView.setText(trackInfoShoutcast);
							metaTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (metaHeadingView != null) metaHeadingView.setVisibility(View.GONE);
						if (metaDividerView != null) metaDividerView.setVisibility(View.GONE);
						if (metaTextView != null) metaTextView.setVisibility(View.GONE);
					}
					View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descDividerView = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descHeadingView != null) descHeadingView.setVisibility(View.VISIBLE);
						if (descDividerView != null) descDividerView.setVisibility(View.VISIBLE);
						if (descTextView != null) {
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the dialog has laid out its
							// content; scrolling earlier would have no height to move through.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descHeadingView != null) descHeadingView.setVisibility(View.GONE);
						if (descDividerView != null) descDividerView.setVisibility(View.GONE);
						if (descTextView != null) descTextView.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams fetch fresh station info only when the URL differs from lastBadUrl.
			// Otherwise the dialog opens with PlaylistResult.empty().
			case RC_GETTING_TRACK_INFO:
				// Local live streams skip a new lookup when isUrlChanged is false, that is when
				// the URL equals lastBadUrl.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String trackInfoUrl = item.url;
						if (isUrlChanged(trackInfoUrl)) {
							pendingItem = item;
							ShoutcastInfoTask.Listener shoutcastListener = new Audio590897_ShoutcastListener(this, item);
							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastListener);
							trackInfoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(new String[]{trackInfoUrl});
						} else {
							showTrackInfoWrapper(item, PlaylistResult.empty());
						}
					} else {
						pendingItem = item;
						DialogListener remoteListener = new Audio590897_TrackInfoListener(this, item);
						// Asset tracks are opened through the AssetManager, prefixed with the
						// playlist folder when one is set: folder "audio" and url "a.mp3" open
						// "audio/a.mp3". Other tracks are fetched by URL with RemoteInfoTask.
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(remoteListener);
							trackInfoTask = assetInfoTask;
							try {
								String uri = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) uri = folder + "/" + uri;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
								// Leaves the switch once the asset task is running, skipping the
								// catch path.
								break;
							} catch (IOException e) {
								// On a failed open the pending fetch is dropped, so nothing
								// restores it after re-creation. The dialog with the item's own
								// text is posted to the handler.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio590897_EmptyTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[]{item.url});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so an error runnable is
					// posted instead.
					if (handler != null) {
						handler.post(new Audio590897_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle and repeat modes; any shuffle mode
	 * other than SEQUENTIAL checks the on entry, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem checkItem = submenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF:
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
				}
				MenuItem checkItem = submenu.findItem(itemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types set by setSoundWithPermission; on a grant the sound
	 * is set for the pending row, and other codes go to super. The pending state is cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only activities with an expandable playlist reload the banner on restart.
		if (playlistExpandable) {
			AdHelper.reloadBanner();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being retained for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the pending item only when one exists, so its absence on restore means no fetch was
	 * running. The scroll offset is read live from the dialog and stored only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
		}
		outState.putString(LAST_BAD_URL_KEY, lastBadUrl);

		outState.putBoolean(TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_KEY, refreshAnimating);
		outState.putBoolean(REFRESH_KEY, needRefresh);
		outState.putBoolean(EXPAND_KEY, playlistExpandable);
		outState.putString(STATUS_KEY, statusText);
	}

	/**
	 * Reads the player type, binds AudioService with a START intent unless a bind is already
	 * requested, and registers the service, ringtone and playlist manager receivers, each only
	 * when its field is null. updatePlayerUi runs again from onServiceConnected once the binding
	 * completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.zenmetro.laguindonesiatimur.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED");
			filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED");
			filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED");
			filter.addAction("com.zenmetro.laguindonesiatimur.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache refresh, unbinds and unregisters everything registered in onStart, and drops the
	 * cached title and seek bar views so they are looked up again later. A null seekBar also ends
	 * the progressUpdater loop at its next run.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio590897_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	/**
	 * -1 means no toolbar color was found, so the controls background is left as it is; the dark
	 * color is passed on and applyThemeColors treats -1 the same way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarPrimaryColor, int toolbarPrimaryDarkColor) {
		if (toolbarPrimaryColor != -1) {
			toolbarColor = toolbarPrimaryColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(toolbarPrimaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A null URL never counts as changed. Any other URL counts as changed unless it equals
	 * lastBadUrl.
	 */
	private boolean isUrlChanged(String url) {
		boolean changed = false;
		if (url != null) {
			changed = !url.equals(lastBadUrl);
		}
		return changed;
	}

	/**
	 * False whenever the cache service is unbound or the path empty; otherwise checks that the
	 * file at the service's cached path exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog swap to the handler so it
	 * runs on the main thread even when called from a task callback. The order matters: the
	 * progress dialog goes, the fields are filled, the scroll is reset and showingTrackInfo is set
	 * before showDialog, because onPrepareDialog fills the view only while that flag is true.
	 */
	private void showTrackInfoWrapper(final AudioItem item, final PlaylistResult result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(RC_GETTING_TRACK_INFO);
					showTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(RC_TRACK_INFO_DIALOG);
					isUrlChanged(item.url);
				}
			});
		}
	}

	/**
	 * The stream lookup's result, from Audio590897_ShoutcastListener: shown through
	 * showTrackInfoWrapper.
	 */
	static void showTrackInfo(Audio590897 owner, AudioItem item, PlaylistResult result) {
		owner.showTrackInfoWrapper(item, result);
	}

	/**
	 * A file lookup has ended: the task and pending item are cleared, as showTrackInfoWrapper
	 * clears them.
	 */
	static void releaseTrackInfoTask(Audio590897 owner) {
		owner.trackInfoTask = null;
		owner.pendingItem = null;
	}

	/**
	 * Once a file lookup has filled the fields: a tag the file lacks (null) becomes "", as
	 * showTrackInfo leaves artist, album and year.
	 */
	static void blankMissingTags(Audio590897 owner) {
		if (owner.trackInfoArtist == null) owner.trackInfoArtist = "";
		if (owner.trackInfoAlbum == null) owner.trackInfoAlbum = "";
		if (owner.trackInfoYear == null) owner.trackInfoYear = "";
	}

	/**
	 * A new track info dialog's scroll view starts at the top, as in showTrackInfoWrapper.
	 */
	static void resetTrackInfoScroll(Audio590897 owner) {
		owner.trackInfoScrollY = 0;
	}

	/**
	 * A result other than PlaylistResult.empty() (compared by reference) adds the stream title
	 * under the item title, for example "Radio", a blank line, then "Song", and builds a block of
	 * status, listener and bitrate lines; online != 0 means online. Otherwise only the item title
	 * is used and the stream block is empty. Artist, album and year are always blank here and the
	 * description comes from the item.
	 */
	private void showTrackInfo(AudioItem item, PlaylistResult status) {
		String metaInfo;
		if (status != null && status != PlaylistResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			String statusTitle = status.getStreamTitle();
			if (statusTitle.length() > 0) statusTitle = item.title + lineSeparator + lineSeparator + statusTitle;
			else statusTitle = item.title;
			trackInfoTitle = statusTitle;
			String statusLine = getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			metaInfo = statusLine + lineSeparator
					+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, status.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, status.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, status.bitrate);
		} else {
			trackInfoTitle = item.title;
			metaInfo = "";
		}
		trackInfoShoutcast = metaInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Installs newPlaylist in the service while keeping the service's current track. If the
	 * service holds a different playlist object that matches, its current index is carried over
	 * when it still points at the playing item, otherwise found again by item and then by URL. A
	 * non-matching service playlist makes this return without installing anything. Callers assign
	 * playlist first, so the instance check compares against the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareReuse();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The index is only trusted when the service playlist's item at that index is
					// the item the service reports as current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's playback state into the new playlist so the rows show the
				// right state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Hands the manager a playlist built with only the name, modes and id, then asks it to expand
	 * the resource arrays into it and save the result to the JSON file. The expanded list comes
	 * back as a PLAYLIST_EXPANDED broadcast handled by PlaylistManagerReceiver. The spin runs
	 * until that or an expand error arrives.
	 */
	private void startPlaylistLoad() {
		Intent intent = new Intent("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio590897_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio590897/playlist_1030161_748712_590897";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio590897_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio590897_track_files);
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio590897_track_titles);
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio590897_track_descriptions);
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio590897_track_types);
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590897_playlist.json");
		intent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpin();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * position saved by savePlaybackState (0 when none). With a playlist and a bound service it
	 * consumes any waiting autoplay: a launch with AutoPlayTrack=3 plays row 3 only if the service
	 * is free for this playlist, and the request is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio590897));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listScrollPosition = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listScrollPosition);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				if (audioService.isFreeFor(playlist)) {
					playItem(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (audioService.isFreeFor(playlist)) {
					playItem(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, then redraws,
	 * updates the icon, stores the mode with commit and shows the optional message. The service
	 * playlist is reshuffled only when its order differs from the local one, so a shared instance
	 * is shuffled just once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			boolean shuffle = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					shuffle = !audioPlaylist.hasSameOrder(playlist);
				} else {
					shuffle = true;
				}
			}
			if (shuffle) {
				audioPlaylist.shuffle();
			}
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Reads the stored mode, SEQUENTIAL when none is stored; valueOf throws
	 * IllegalArgumentException on a name that is not a constant. The playlist and service
	 * fallbacks apply only if getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(KEY_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the secondary color; SHUFFLE only
	 * switches the tint to the primary color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					button.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service first, then the local playlist, the icon and the stored
	 * preference, and finally shows the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Reads the stored mode, OFF when none is stored, with the same valueOf rule and null-prefs
	 * fallbacks as getShuffleMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(KEY_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the plain icon in the primary color; the last setColorFilter
	 * call decides the tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(
							getResources()
									.getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, so refreshPlaylistView can scroll back.
	 * With a playlist it also stores the player state name and the current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, index);
					if (playlist != null) {
						editor.putString(PLAYLIST_KEY, playlist.playerState.name());
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt(KEY_CURRENT_TRACK,
								currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, this activity has a playlist and Playlist.matches says
	 * the service's playlist is the same one.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Before API 23 no special grant exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Stores the pending request, then asks for confirmation; OK opens the system write-settings
	 * screen for this package and onActivityResult picks up the answer with
	 * RC_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zenmetro.laguindonesiatimur"));
								startActivityForResult(intent,
										RC_WRITE_SETTINGS_PERMISSION);
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE marks a device without a
	 * voice radio.
	 */
	private boolean isVoiceCapable() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the refresh item present its action view is expanded and nothing stays pending; without
	 * it refreshAnimating records the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpin() {
		boolean startProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		refreshAnimating = startProgress;
	}

	private void stopRefreshSpin() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	/**
	 * A named file shared by every instance of this activity, separate from the per-activity file
	 * used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zenmetro.laguindonesiatimur.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * On connect, takes the service from the binder, refreshes the player and starts the blink if
	 * this playlist is paused. An empty service playlist receives ours; a matching one replaces
	 * ours so both sides share one instance and the adapter shows it. Then any waiting autoplay
	 * runs and the mode icons are redrawn.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.matches(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(audioPlaylist);
				}
				// A track requested through the launch intent ("AutoPlayTrack") takes priority
				// over autoPlayPending, which only starts row 0. Each request is consumed once, and
				// starts only when the service is stopped, or paused on a different playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isFreeFor(playlist)) {
						playItem(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playItem(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, takes the cache service from the binder, sets its current file name and then
	 * loads this activity's cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.load("Audio590897_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheBinding = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible. It is started while
	 * this playlist is paused, and stopTrackTitleBlink stops it and leaves the view visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service position, showing "0:00" when the position
	 * is -1, and schedules itself again after TIME_CHECK_INTERVAL while the service is playing.
	 * The loop ends once playback stops, the seek bar is null or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();
					String text = null;
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						text = TimeFormatter.format(seekPosition);
						setCurrentTime(text);
					} else {
						seekBar.setProgress(seekPosition);
						text = "0:00";
						setCurrentTime(text);
					}
					boolean repost = audioService.isPlaying();
					if (repost) seekBar.postDelayed(progressUpdater,
							Audio590897.TIME_CHECK_INTERVAL);
				}
			}
		}
	};

	/**
	 * Stops the blinker and leaves the time view visible, whatever blink phase it was in.
	 */
	private void stopTrackTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With the service on this playlist the seek bar is enabled and, when there is a track, set to
	 * its duration and position; the title is replaced only when no title view is cached, no
	 * status is set or the status is no_track. Progress updates start while playing, and user
	 * drags seek the service. Otherwise every control is reset to the no-track state and the rows
	 * are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekTime = audioService.getCurrentPosition();
					String text = null;
					if (seekTime != -1) {
						seekBar.setProgress(seekTime);
						text = TimeFormatter.format(seekTime);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					int time = audioService.getDuration();
					text = null;
					if (time != -1) {
						text = TimeFormatter.format(time);
					} else {
						text = "0:00";
					}
					setTotalTime(text);
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, TIME_CHECK_INTERVAL);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTrackTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service is on this
	 * playlist, play otherwise.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean show = (playing && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 takes the primary color from the toolbar theme's primary text color; any other value is
	 * used directly. The secondary color starts equal to the primary and is then taken from the
	 * theme when the theme attribute resolves. Play, pause, prev, next and the time and title
	 * texts get the primary color; shuffle and repeat get the secondary one.
	 */
	private void applyThemeColors(int toolbarDarkColor) {
		if (toolbarDarkColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, resId));
			}
		} else {
			primaryColor = toolbarDarkColor;
		}
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, resId), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast it receives.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Ignores every broadcast while the service is not on this playlist. STATE_CHANGED is
		 * mapped to PlaybackState with valueOf and adjusts buttons, blink, seek bar and title, and
		 * the rows are redrawn after any state. Position, now-playing text and error broadcasts
		 * each update their own view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.zenmetro.laguindonesiatimur.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.STATE");
				intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseVisibility(true);
						stopTrackTitleBlink();
						break;

					case Paused:
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the seek bar and time and blanks a real title, while leaving
					// the no_track text as it is.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						stopTrackTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing already shows the pause button and the new track's text before
					// playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopTrackTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenmetro.laguindonesiatimur.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.zenmetro.laguindonesiatimur.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.zenmetro.laguindonesiatimur.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.zenmetro.laguindonesiatimur.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.zenmetro.laguindonesiatimur.broadcast.ERROR".equals(action)) {
				String errorMessage =
				intent.getStringExtra("com.zenmetro.laguindonesiatimur.extra.ERROR_MESSAGE");
				// An error message replaces the title, so it is also what statusText saves.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zenmetro.laguindonesiatimur.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * EXPANDED and LOADED both take the manager's current playlist, reapply the stored modes,
		 * sync it into the service and redraw. playingThisPlaylist is computed against the old
		 * playlist before it is replaced: true when the service has no playlist or a matching one.
		 * LOADED also saves the file and refreshes the player. NOT_LOADED falls back to expanding
		 * from resources, and only an expanding error stops the spin.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio590897_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshSpin();
			} else if ("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playingThisPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio590897_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistToFile();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistLoad();
			} else if ("com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A local that shadows the statusText field; it holds a PlaylistStatus constant
				// name.
				String statusText = intent.getStringExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so it is set there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.zenmetro.laguindonesiatimur.Audio590897.PlaylistManager.action.SAVE",
				null,
				Audio590897.this,
				Audio590897_PlaylistManager.class);
		saveIntent.putExtra("com.zenmetro.laguindonesiatimur.PlaylistManager.extra.FILENAME", "Audio590897_playlist.json");
		Audio590897_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Moves the playlist cursor first, then takes the item from the adapter, so an index without a
	 * row plays nothing. With the service bound it installs the playlist, disables auto-resume and
	 * sends PLAY with the index. If the binding was lost, the same intent is used to bind again,
	 * and onServiceConnected then refreshes the player. Without a service only the cursor moves.
	 */
	private void playItem(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoResume(false);
				Intent playbackIntent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				playbackIntent.putExtra("com.zenmetro.laguindonesiatimur.extra.TRACK_INDEX", index);
				startService(playbackIntent);

				// Dropped so the next setTrackTitle looks the title view up again.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playbackIntent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Needs mounted external storage. Live streams are refused for every sound type and ringtones
	 * are refused on devices without a voice radio; otherwise SetRingtoneService gets the item,
	 * the playlist folder and the RingtoneManager type. Each failure shows its own toast.
	 */
	private void setSoundFromItem(int index, int ringtone) {
		String state = Environment.getExternalStorageState();
		boolean writable = Environment.MEDIA_MOUNTED.equals(state);
		if (writable) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtone)),
								Toast.LENGTH_LONG).show();
					} else if (!isVoiceCapable() &&
							ringtone == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.zenmetro.laguindonesiatimur.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.zenmetro.laguindonesiatimur.SetRingtoneService.RINGTONE_TYPE",
								ringtone);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtone)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types produced by the permission paths; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int sound) {
		int id = 0;
		switch (sound) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + sound);
		}
		return getString(id);
	}

	/**
	 * Looks the view up once and caches it; the text is dropped while the layout has no such view.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved status always matches the
	 * last title requested.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reconciles the cache records of every playlist item with the files on disk and the service's
	 * playback, on a background thread. A saved item whose file is gone or whose storage is
	 * unavailable is unsaved; a DOWNLOADED one becomes saved when its file exists, otherwise NONE.
	 * Returns whether any record changed so onPostExecute can redraw the rows.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio590897 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean shouldRefresh = false;
			if (playlist != null && activity.audioCacheService != null) {
				boolean isKeepCached = CacheSettings.isStorageAvailable();
				boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Items are compared with AudioItem.empty() when the service plays another
					// playlist, so isSameTrack below decides which row, if any, is playing.
					AudioItem playingItem =
							playingPlaylist ? activity.audioService.getCurrentItem() :
									AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean playingThisItem = item.isSameTrack(playingItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (!(isKeepCached && activity.isCachedFileAvailable(url))) {
										activity.audioCacheService.setSaved(url, false);
										shouldRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isKeepCached && activity.isCachedFileAvailable(url)) {
										activity.audioCacheService.setSaved(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									shouldRefresh = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, QUEUED items that can be cached start
								// downloading; a PLAYING or STREAMING mark on any item the service
								// is not playing becomes STOPPED.
								if (isQueueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !playingThisItem)) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									shouldRefresh = true;
								}
							}
							// The playing item gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other service state its record is left as it
							// is.
							if (playingPlaylist && playingThisItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(url, newState);
								shouldRefresh = true;
							}
						}
					}
				} else {
					// Without a bound service only the saved and downloaded reconciliation runs,
					// and untouched items are skipped with continue.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.saved) {
									if (isKeepCached && activity.isCachedFileAvailable(url)) {
										continue;
									}
									activity.audioCacheService.setSaved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (isKeepCached && activity.isCachedFileAvailable(url)) {
										activity.audioCacheService.setSaved(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								shouldRefresh = true;
							}
						}
					}
				}
			}
			return new Boolean(shouldRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean shouldRefresh = (Boolean) result;
			// A cancelled task or a run that changed nothing leaves the list alone.
			if (!isCancelled() && shouldRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
