package com.E.L.I.lab.dev3939.andapps066;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistLoader;
import com.E.L.I.lab.dev3939.andapps066.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Реализует базовую работу с плейлистами: загрузка из файла, сохранение в файл,
 * расширение метаданными (названиями, описаниями, типами треков).
 */
public class Audio174877_PlaylistManager extends IntentService {
	public Audio174877_PlaylistManager() {
		super("Audio174877_PlaylistManager");
	}
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This field is static, so the playlist outlives the service instance. Reads from other
	 * threads happen without synchronisation.
	 */
	private static Playlist currentPlaylist;
	
	// признак того, что пришла команда отмены загрузки/расширения
	private volatile boolean cancelled;
	
	// загрузка/сохранение плейлиста в файл
	private volatile PlaylistLoader storage;
	
	// расширение
	private volatile PlaylistExpander expander;
	
	// рассылка локальных широковещательных сообщений о событиях сервиса
	private LocalBroadcastManager broadcastManager;
	
	// создаёт Intent для запуска загрузки плейлиста этим сервисом
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio174877_PlaylistManager.class);
		// вписываем параметры
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age limit of 0 turns off the freshness check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // не проверяем возраст списка
		return intent;
	}
	
	/**
	 * Загружает список треков из файла.
	 * @param filename Имя файла.
	 * @param maxAgeMillis Максимальный возраст загруженного списка.
	 * @return Загруженный плейлист или null в случае ошибки.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// загружаем плейлист из файла
		storage = new PlaylistLoader();
        // This local variable shadows the status field. Only updateStatus() changes the field that
        // broadcastError() and the ACTION_NOT_LOADED extra read.
        PlaylistStatus status;
		try {
			if (storage != null) {
				long nowMillis = System.currentTimeMillis();
				storage.open(this, filename);
				// A file that cannot be parsed is reported through hasFailed, not thrown.
				if (storage.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// возраст загруженного списка - разница между текущим временем и
					// отметкой времени, прочитанной загрузчиком
					long age = nowMillis - storage.timestamp;
					// если список недостаточно свежий
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						status = PlaylistStatus.STALE;
						// сразу завершаем загрузку - файл слишком старый
						updateStatus(status);
						return null;
					}
					playlist = storage.read(this);
					status = PlaylistStatus.FRESH;
					updateStatus(status);
					// сообщаем AudioService о загруженном списке
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			// This is reached when the loader reports cancelled or failed. A failure has set
			// ERROR_LOADING above; after a cancel the caller stores CANCELLED_LOADING.
			return playlist;
		}
		catch (FileNotFoundException fnfex) {
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		updateStatus(status);
		return playlist;
	}
	
	/**
	 * Читает сохранённый в настройках статус работы с плейлистом
	 */

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ACTIVITY_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// берём сохранённый статус
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefixName() {
		return PREFERENCES_ACTIVITY_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Сохраняет загруженный плейлист в файл.
	 * @param filename Исходное или новое имя файла.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// помечаем, что начали сохранение
			updateStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				// если сохранение прошло успешно, меняем статус
				updateStatus(PlaylistStatus.SAVED);
				// и рассылаем уведомление об успешном сохранении с именем файла
				Intent intent = new Intent();
				intent.setAction(ACTION_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		
		// Reached both for invalid arguments and for an IOException during saving. In both cases
		// the error broadcast carries status ERROR_SAVING.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		// в случае ошибки рассылаем уведомление об ошибке
		broadcastError(filename, null);
	}
	
	/**
	 * Обновляет текущий статус и сохраняет его в настройках
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_ACTIVITY_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, newStatus.name());
				// commit() writes synchronously. This means readStatus(), called from other
				// components, sees the new status as soon as this method returns.
				prefsEditor.commit(); 
			}
		}
	}
	
	/**
	 * Рассылает уведомление об ошибке с текущим статусом.
	 * @param filename Исходное или новое имя файла.
	 * @param playlistId Идентификатор плейлиста или null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call updateStatus() before broadcasting an
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Возвращает последний загруженный плейлист (расширенный или нет).
	 * @return Последний загруженный плейлист (расширенный или нет).
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Проверяет, выполняется ли в фоновом потоке расширение треков плейлиста.
	 * @return true, если расширение выполняется, иначе – false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Проверяет, выполняется ли в фоновом потоке загрузка треков плейлиста
	 * @return true, если загрузка или расширение выполняются, иначе – false
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so callers that check only isLoading() stay blocked
		// during expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Проверяет, выполняется ли в фоновом потоке сохранение треков плейлиста
	 * @return true, если сохранение или расширение выполняются, иначе – false
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expansion may end with savePlaylist() when
		// saveAfterExpanding is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is deliberately left running so the file is not cut off
		// half-written. Loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isLoading() || storage.isSaving())) {
				storage.cancelMode = CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// если загружаем список
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the age limit defaults to one day. createLoadIntent
				// passes 0 instead, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename is rejected before any file access, with status
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// если загрузку не отменили
				if (!cancelled && (storage == null || !storage.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
					if (playlist != null) {
						// меняем прочитанный плейлист только в случае корректной загрузки
						if (playlist != null) {
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(ACTION_LOADED);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only after a successful, non-cancelled
							// load. A failed load keeps the previous list in memory.
							Audio174877_PlaylistManager.currentPlaylist = playlist;
							loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// и уведомляем о том, что содержимое изменилось
							broadcastManager.sendBroadcast(loadedPlaylistIntent);
						}
					}
					else {
		                // иначе сообщаем, что плейлист не загружен, с текущим статусом
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist last stored, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				// загрузка отменена
				else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			// расширение треков текущего списка
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				// если списка ещё нет в памяти, расширять нечего
				if (playlist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				// запоминаем идентификатор исходного плейлиста
				String playlistId = playlist.id;
				
				// If an extra is missing, the id defaults to 0. Resources.getStringArray() throws
				// NotFoundException for id 0, so callers must supply all four array ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save flag is still read. savePlaylist()
				// then rejects the null name and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				// если уже пришла команда отмены, ничего не расширяем
				if (cancelled) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} 
				// в противном случае – расширяем
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new PlaylistExpander(playlist.id, playlist.name);
						if (this.expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							this.expander.author = playlist.author;
							this.expander.category = playlist.category;
							this.expander.description = playlist.description;
							this.expander.language = playlist.language;
							expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}
				// если расширение отменили
				if (this.expander != null && this.expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						// плейлист успешно расширен
						updateStatus(PlaylistStatus.EXPANDED);
						// сообщаем AudioService о расширении исходного плейлиста
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// рассылаем сообщение о расширенном плейлисте
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(ACTION_EXPANDED);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist() get the expanded list.
							Audio174877_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							// и уведомляем о том, что данные расширены
							broadcastManager.sendBroadcast(expandedPlaylistIntent);
						}
						
						if (saveAfterExpanding) {
							// Saving happens after the EXPANDED broadcast. The status then moves
							// on through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
		                // иначе сообщаем об ошибке расширения
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			// сохранение списка в файл
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// путь к исходному или новому файлу для сохранения
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// отмена обрабатывается в onStartCommand
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Nothing resets this flag. Once it is set, every later load or expand handled by this
			// service instance reports cancellation.
			cancelled = true;
			if (storage != null) {
				storage.cancelMode = CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// останавливаем сервис
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	// имя файла настроек сервиса и основа префикса действий
	private static final String PREFERENCES_ACTIVITY_PREFIX = "com.E.L.I.lab.dev3939.andapps066.Audio174877.PlaylistManager";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * These constants are built from getPrefixName() even though PREFERENCES_ACTIVITY_PREFIX is
	 * declared later. This works because that prefix is a compile-time constant, so its value is
	 * inlined and never read as an uninitialised field. Turning it into a computed value would
	 * leave these actions starting with "null.".
	 */
	public static final String ACTION_LOADED = getPrefixName() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = getPrefixName() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED = getPrefixName() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_SAVED = getPrefixName() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPrefixName() + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.PLAYLIST_ID";
	
	// действия и параметры запуска этого сервиса
	private static final String ACTION_LOAD = getPrefixName() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefixName() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefixName() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefixName() + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps066.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
