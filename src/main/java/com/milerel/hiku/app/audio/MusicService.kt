/*
 * Plays local audio tracks with MediaPlayer or captures the microphone, turns either source into
 * per-frame loudness levels, and publishes them to Compose state and to the onAudioPacket
 * callback. loadTrack builds a player that prepares asynchronously, play and pause drive it, and
 * both keep the MediaSession, the transport notification and a one-second refresh timer in step.
 * While a track plays, a Visualizer FFT listener computes 32 log-spaced bands plus volume, bass,
 * mid and treble, and a coroutine resends the latest frame every 25 ms. The microphone path reads
 * float PCM on an IO coroutine, applies a window, runs an in-class radix-2 FFT and applies a
 * logarithmic scale. Listener and worker results are posted to the main looper before they touch
 * Compose state, and teardown releases the recorder, visualizer, player and session.
 */
package com.milerel.hiku.app.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.Visualizer
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Length of the microphone FFT and the largest Visualizer capture size used; fftInPlace needs a
 * power of two, and 1024 gives 512 magnitude bins of about 43 Hz each at 44.1 kHz.
 */
private const val FFT_SIZE = 1024

class MusicService(private val context: Context) {
    /**
     * Compose-backed holders: composition that reads audioFrame, isPlaying or currentTrackIndex
     * recomposes when they change, and only this class can write audioFrame and isPlaying.
     */
    private var audioFrameState = mutableStateOf(AudioFrame())
    var audioFrame: AudioFrame
        get() = audioFrameState.value
        private set(v) { audioFrameState.value = v }

    private var isPlayingState = mutableStateOf(false)
    var isPlaying: Boolean
        get() = isPlayingState.value
        private set(v) { isPlayingState.value = v }

    private var currentTrackIndexState = mutableStateOf<Int?>(null)
    var currentTrackIndex: Int?
        get() = currentTrackIndexState.value
        set(v) { currentTrackIndexState.value = v }

    /**
     * Gain applied in every normalisation as sensitivity / 5, so 5 means unity; the Visualizer
     * path also caps its levels at sensitivity / 10, and packets carry it truncated and clamped to
     * 1..10.
     */
    var sensitivity: Float = 5.0f

    /**
     * Created on first use; its callback forwards transport commands to this instance, and the
     * session is activated as soon as it is built.
     */
    private val mediaSession: MediaSession by lazy {
        MediaSession(context, "HikuMusic").apply {
            @Suppress("DEPRECATION")
            setCallback(MediaSessionCallback(this@MusicService))
            isActive = true
        }
    }

    private val notifManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val CHANNEL_ID = "hiku_music"
    private val NOTIF_ID = 1001

    /**
     * Moves results from the Visualizer thread and the mic coroutine onto the main thread before
     * they touch Compose state or the recorder.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps a failed mic job from cancelling the scope, so startMic can launch again
     * later.
     */
    private val micScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var micRecord: AudioRecord? = null
    private var micJob: Job? = null

    private var player: MediaPlayer? = null
    private var visualizer: Visualizer? = null
    /**
     * isPrepared gates start(): until the async prepare completes, play only sets
     * playAfterPrepare, which the prepared listener consumes; pause and forceStop clear it so a
     * pending start is dropped.
     */
    private var isPrepared = false
    private var playAfterPrepare = false

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var resumeOnFocusGain = false

    /**
     * Both permanent and transient focus loss pause. On regain, play() runs only if a transient
     * loss interrupted playback, and only restarts a prepared player that is not already playing.
     */
    @Suppress("DEPRECATION")
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focus ->
        when (focus) {
            AudioManager.AUDIOFOCUS_LOSS -> pause()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                resumeOnFocusGain = isPlaying
                pause()
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (resumeOnFocusGain && !isPlaying) play()
                resumeOnFocusGain = false
            }
        }
    }

    /**
     * Lets play register the becoming-noisy receiver once and lets releaseMediaSession unregister
     * it only when it was registered, because unregistering an unregistered receiver throws.
     */
    private var noisyRegistered = false
    private val noisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: android.content.Intent) {
            // This broadcast arrives when output is about to move to the speaker, for example when
            // headphones are unplugged, so playback pauses instead of continuing aloud.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                pause()
            }
        }
    }

    private var mediaActionRegistered = false
    /** Receives the notification's transport buttons (buildMediaAction). */
    private val mediaActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: android.content.Intent) {
            when (intent.getStringExtra("action")) {
                "play" -> play()
                "pause" -> pause()
                "next" -> _onNext?.invoke()
                "prev" -> _onPrev?.invoke()
            }
        }
    }

    /**
     * Receives five bytes per update: volume, bass, mid and treble as 0..1 levels scaled to 0..255
     * by toU8, then the sensitivity step 1..10. It is called from worker coroutines as well as
     * from the main thread.
     */
    var onAudioPacket: ((Byte, Byte, Byte, Byte, Byte) -> Unit)? = null
    private var bleTimerJob: Job? = null
    private var bleTimer: Handler? = null
    private var bleTimerRunnable: Runnable? = null
    private val bleScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Hann window with N - 1 in the denominator, so both end samples get weight 0 and the middle
     * samples about 1; it is computed once and used by analyzeFloat.
     */
    private val hannTable = FloatArray(FFT_SIZE) { i ->
        0.5f * (1f - cos(2f * PI.toFloat() * i / (FFT_SIZE - 1f)))
    }
    /**
     * Scratch buffers shared by analyzeFloat and simpleFFT, reused for each mic frame so no arrays
     * are allocated per read.
     */
    private val windowedBuf = FloatArray(FFT_SIZE)
    private val fftReal = FloatArray(FFT_SIZE)
    private val fftImag = FloatArray(FFT_SIZE)

    // ── Media Session ─────────────────────────────

    fun updateMediaSession(title: String, durationMs: Long = 0) {
        // Re-activates an inactive session before publishing, so a metadata update also makes the
        // session visible to controllers again.
        if (!mediaSession.isActive) mediaSession.isActive = true
        val meta = MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Hiku")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
            .build()
        mediaSession.setMetadata(meta)
        // The position is sampled now with playback speed 1, so controllers extrapolate progress
        // between the one-second refreshes from startProgressTimer.
        val state = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_SEEK_TO
            )
            .setState(
                if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                (player?.currentPosition ?: 0).toLong(),
                1f
            )
            .build()
        mediaSession.setPlaybackState(state)
    }

    /**
     * Stops the progress refresh before cancelling the notification, because each tick would post
     * the notification again; receivers are unregistered only if their flags show they were
     * registered.
     */
    fun releaseMediaSession() {
        stopProgressTimer()
        stopNotification()
        if (noisyRegistered) {
            context.unregisterReceiver(noisyReceiver)
            noisyRegistered = false
        }
        if (mediaActionRegistered) {
            context.unregisterReceiver(mediaActionReceiver)
            mediaActionRegistered = false
        }
        // Uses the same listener instance that play passed to requestAudioFocus.
        audioManager.abandonAudioFocus(audioFocusListener)
        mediaSession.isActive = false
        mediaSession.release()
    }

    // ── Notification ──────────────────────────────

    private fun ensureChannel() {
        // The channel is created once; showNotification calls this on every refresh, so later
        // calls only look it up.
        if (notifManager.getNotificationChannel(CHANNEL_ID) == null) {
            notifManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Music Playback", NotificationManager.IMPORTANCE_LOW)
                    .apply { setShowBadge(false) }
            )
        }
    }

    fun showNotification(title: String, playing: Boolean) {
        ensureChannel()
        // The receiver is registered on first display and kept until releaseMediaSession;
        // RECEIVER_NOT_EXPORTED limits it to this app's broadcasts, which buildMediaAction targets
        // with setPackage.
        if (!mediaActionRegistered) {
            ContextCompat.registerReceiver(context, mediaActionReceiver,
                android.content.IntentFilter("com.milerel.hiku.MEDIA_ACTION"), ContextCompat.RECEIVER_NOT_EXPORTED)
            mediaActionRegistered = true
        }
        val token = mediaSession.sessionToken
        val contentIntent = PendingIntent.getActivity(context, 0,
            context.packageManager.getLaunchIntentForPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The middle action switches between Pause and Play according to playing, and the
        // notification is marked ongoing only while playing.
        val notif = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText("Hiku")
            .setContentIntent(contentIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .addAction(Notification.Action.Builder(
                android.R.drawable.ic_media_previous, "Prev",
                buildMediaAction("prev")
            ).build())
            .addAction(Notification.Action.Builder(
                if (playing) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                if (playing) "Pause" else "Play",
                buildMediaAction(if (playing) "pause" else "play")
            ).build())
            .addAction(Notification.Action.Builder(
                android.R.drawable.ic_media_next, "Next",
                buildMediaAction("next")
            ).build())
            .setStyle(Notification.MediaStyle()
                .setMediaSession(token)
                .setShowActionsInCompactView(0, 1, 2))
            .build()
        notifManager.notify(NOTIF_ID, notif)
    }

    /**
     * Each action string gets its own request code through hashCode; PendingIntent matching
     * ignores extras, so with a shared code FLAG_UPDATE_CURRENT would make all three buttons send
     * the last action built.
     */
    private fun buildMediaAction(action: String): PendingIntent {
        val intent = android.content.Intent("com.milerel.hiku.MEDIA_ACTION").apply {
            setPackage(context.packageName)
            putExtra("action", action)
        }
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    fun stopNotification() {
        notifManager.cancel(NOTIF_ID)
    }

    // ── Mic ───────────────────────────────────────

    fun startMic() {
        // Stopping first keeps a single recorder and job; an older job's finally block then sees a
        // different micRecord and leaves the new one alone.
        stopMic()
        // The buffer is twice the platform minimum but at least FFT_SIZE * 4 bytes, which is one
        // 1024-sample frame of 4-byte floats.
        val sampleRate = 44100
        // Float PCM capture
        val bufSize = (AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT
        ) * 2).coerceAtLeast(FFT_SIZE * 4)

        micRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT, bufSize
        )
        // A recorder that failed to initialise is released, and the mic stays off without starting
        // a job.
        if (micRecord?.state != AudioRecord.STATE_INITIALIZED) {
            micRecord?.release(); micRecord = null; return
        }
        micRecord?.startRecording()
        // rec pins this job's recorder so the finally block can tell whether a later startMic or
        // stopMic has replaced it.
        val rec = micRecord
        micJob = micScope.launch {
            val buf = FloatArray(FFT_SIZE)
            try {
                while (isActive) {
                    // Reads through the field rather than rec, so once stopMic nulls micRecord the
                    // loop breaks; READ_BLOCKING waits for the requested 1024 floats.
                    val read = micRecord?.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING) ?: break
                    if (read > 0) {
                        val frame = analyzeFloat(buf, read)
                        // For example, a sensitivity of 0.5 truncates to 0 and is raised to 1,
                        // while 12.7 becomes 10.
                        val sn = sensitivity.toInt().coerceIn(1, 10).toByte()
                        onAudioPacket?.invoke(frame.vol.toU8(), frame.bass.toU8(), frame.mid.toU8(), frame.tre.toU8(), sn)
                        // The packet callback runs on this IO thread, but the Compose state is
                        // written on the main thread.
                        mainHandler.post { audioFrame = frame }
                    }
                }
            } finally {
                // Runs on cancellation as well as on normal exit, releasing this job's recorder on
                // the main thread if it is still the current one.
                mainHandler.post {
                    if (micRecord === rec) { micRecord?.stop(); micRecord?.release(); micRecord = null }
                    audioFrame = AudioFrame()
                }
            }
        }
    }

    /**
     * Every step tolerates null, so this also works with nothing running; after stopping, it posts
     * a packet of four zero levels with sensitivity byte 1, plus an empty frame.
     */
    fun stopMic() {
        micJob?.cancel(); micJob = null
        micRecord?.stop(); micRecord?.release(); micRecord = null
        mainHandler.post {
            onAudioPacket?.invoke(0, 0, 0, 0, 1)
            audioFrame = AudioFrame()
        }
    }

    // ── MediaPlayer + Visualizer ──────────────────

    private var currentTracks: List<MusicTrack>? = null
    var _onNext: (() -> Unit)? = null
    var _onPrev: (() -> Unit)? = null

    var onTrackEnd: ((Int, List<MusicTrack>, (Int) -> Uri?) -> Unit)? = null

    fun loadTrack(uri: Uri, tracks: List<MusicTrack>, index: Int, loadUri: ((Int) -> Uri?)? = null): Boolean {
        // Capture and the previous player are torn down first, and the flags are reset because the
        // new player starts unprepared.
        stopCapture()
        player?.stop()
        player?.release()
        player = null
        isPrepared = false
        playAfterPrepare = false

        currentTracks = tracks
        // The skip handlers rebuild URIs from each track's filename through resolveUriForSession
        // and ignore the loadUri passed here; MediaSessionCallback and the notification receiver
        // call them.
        _onNext = { next(tracks) { i -> resolveUriForSession(tracks.getOrNull(i)) } }
        _onPrev = { prev(tracks) { i -> resolveUriForSession(tracks.getOrNull(i)) } }
        tracks.getOrNull(index)?.let { updateMediaSession(it.title, it.durationMs) }

        // created holds the player as soon as it exists, so the catch can release it if
        // setDataSource or prepareAsync throws before player is assigned.
        var created: MediaPlayer? = null
        return try {
            val mp = MediaPlayer().apply {
                created = this
                setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
                setDataSource(context, uri)
                // Runs on the main thread once the async prepare finishes and starts playback only
                // if play was requested in the meantime, repeating play's steps except the focus
                // request and the noisy-receiver registration.
                setOnPreparedListener { mp ->
                    mainHandler.post {
                        isPrepared = true
                        if (playAfterPrepare) {
                            playAfterPrepare = false
                            mp.start()
                            this@MusicService.isPlaying = true
                            startCapture()
                            val title = tracks.getOrNull(index)?.title ?: "Unknown"
                            updateMediaSession(title, mp.duration.toLong())
                            showNotification(title, true)
                            startProgressTimer()
                        }
                    }
                }
                // At the end of a track it wraps to the next index (index 4 of 5 tracks gives 0)
                // and plays that track only if loadUri yields a URI and loadTrack succeeds;
                // without loadUri, playback simply stops.
                setOnCompletionListener { mp2 ->
                    mainHandler.post {
                        this@MusicService.isPlaying = false
                        stopCapture()
                        stopBleTimer()
                        if (tracks.isNotEmpty()) {
                            val nextIdx = (index + 1) % tracks.size
                            loadUri?.invoke(nextIdx)?.let { nextUri ->
                                if (loadTrack(nextUri, tracks, nextIdx, loadUri)) play()
                            }
                        }
                    }
                }
                prepareAsync()
            }
            // player is set only after prepareAsync returns, and isPlaying stays false until the
            // prepared listener or play starts playback.
            player = mp
            currentTrackIndex = index
            isPlaying = false
            true
        } catch (_: Exception) {
            created?.release()
            player = null; false
        }
    }

    /**
     * Returns 0 when there is no player or when the player throws in its current state.
     */
    val currentPositionMs: Int get() {
        return try { player?.currentPosition ?: 0 } catch (_: Exception) { 0 }
    }

    fun seekTo(ms: Int) {
        try { player?.seekTo(ms) } catch (_: Exception) {}
    }

    @Suppress("DEPRECATION")
    fun play() {
        // With no player this does nothing, an unprepared player defers through playAfterPrepare,
        // and a player that is already playing returns before any focus request or notification
        // update.
        val mp = player ?: return
        if (!isPrepared) {
            playAfterPrepare = true
            return
        }
        if (mp.isPlaying) return

        // Request audio focus
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

        // Register noisy receiver
        if (!noisyRegistered) {
            context.registerReceiver(noisyReceiver, android.content.IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            noisyRegistered = true
        }

        mp.start()
        isPlaying = true
        // An existing visualizer is kept; otherwise capture starts, which also starts the periodic
        // packet coroutine.
        if (visualizer == null) startCapture()
        val title = currentTrackIndex?.let { currentTracks?.getOrNull(it)?.title } ?: "Unknown"
        updateMediaSession(title, mp.duration.toLong())
        showNotification(title, true)
        startProgressTimer()
    }

    fun pause() {
        // Cleared even when there is no player, so a start deferred until prepare is cancelled.
        playAfterPrepare = false
        val mp = player ?: return
        if (!mp.isPlaying) return
        mp.pause()
        isPlaying = false
        // Captured before stopCapture queues its reset of audioFrame, so the fade starts from the
        // last live levels.
        val fadeFrom = audioFrame
        stopCapture()
        stopBleTimer()
        stopProgressTimer()
        val sn = sensitivity.toInt().coerceIn(1, 10).toByte()
        // Ten packets 40 ms apart scale those levels by 0.9, 0.8, down to 0.0, reaching zero about
        // 400 ms after the pause; a vol of 0.5, for example, sends 114, then 102, and so on down
        // to 0.
        var fadeStep = 0
        val fadeHandler = Handler(Looper.getMainLooper())
        val fadeRunnable = object : Runnable {
            override fun run() {
                fadeStep++
                val ratio = (1f - fadeStep / 10f).coerceAtLeast(0f)
                val af = fadeFrom
                onAudioPacket?.invoke(
                    (af.vol * ratio).toU8(),
                    (af.bass * ratio).toU8(),
                    (af.mid * ratio).toU8(),
                    (af.tre * ratio).toU8(),
                    sn
                )
                if (fadeStep < 10) fadeHandler.postDelayed(this, 40)
            }
        }
        fadeHandler.postDelayed(fadeRunnable, 40)
        // The notification stays up with a Play button but is no longer ongoing, and it is not
        // refreshed until play restarts the timer.
        val title = currentTrackIndex?.let { currentTracks?.getOrNull(it)?.title } ?: "Unknown"
        updateMediaSession(title, mp.duration.toLong())
        showNotification(title, false)
    }

    private var progressTimer: Handler? = null
    private var progressRunnable: Runnable? = null

    /**
     * Each tick re-publishes the session state and notification once a second and then schedules
     * itself again; with no player, the runnable returns without reposting and the chain ends.
     */
    private fun startProgressTimer() {
        stopProgressTimer()
        progressTimer = Handler(Looper.getMainLooper())
        progressRunnable = object : Runnable {
            override fun run() {
                val mp = player ?: return
                val title = currentTrackIndex?.let { currentTracks?.getOrNull(it)?.title } ?: "Unknown"
                updateMediaSession(title, mp.duration.toLong())
                showNotification(title, isPlaying)
                progressTimer?.postDelayed(this, 1000)
            }
        }
        progressTimer?.postDelayed(progressRunnable!!, 1000)
    }

    /**
     * Removing the callback through the stored handler drops the pending tick, and nulling
     * progressTimer stops a tick's postDelayed from scheduling another.
     */
    private fun stopProgressTimer() {
        progressRunnable?.let { progressTimer?.removeCallbacks(it) }
        progressTimer = null
        progressRunnable = null
    }

    /**
     * Works like pause without the fade: it sends one zero-level packet only if audio was playing,
     * and updates the session and notification whenever a track index is set.
     */
    fun forceStop() {
        playAfterPrepare = false
        stopCapture()
        stopBleTimer()
        stopProgressTimer()
        player?.let { mp ->
            if (mp.isPlaying) {
                mp.pause()
                isPlaying = false
                val sn = sensitivity.toInt().coerceIn(1, 10).toByte()
                onAudioPacket?.invoke(0, 0, 0, 0, sn)
            }
        }
        val title = currentTrackIndex?.let { currentTracks?.getOrNull(it)?.title } ?: "Unknown"
        if (currentTrackIndex != null) {
            updateMediaSession(title, player?.duration?.toLong() ?: 0L)
            showNotification(title, false)
        }
    }

    /**
     * Returns a file URI only when the track's filename names an existing file; a null track, a
     * missing file or a file-system error gives null, and next and prev then do nothing.
     */
    private fun resolveUriForSession(track: MusicTrack?): Uri? {
        if (track == null) return null
        return try {
            val f = java.io.File(track.filename)
            if (f.exists()) Uri.fromFile(f) else null
        } catch (_: Exception) { null }
    }

    fun prev(tracks: List<MusicTrack>, loadUri: (Int) -> Uri?) {
        val mp = player
        // This uses integer seconds, so a position of 4000 ms or more restarts the current track
        // instead of going back.
        if (mp != null && isPrepared && mp.currentPosition / 1000 > 3) {
            mp.seekTo(0); return
        }
        if (tracks.isEmpty()) return
        // Wraps backwards: index 0 of 5 gives 4, and a missing index counts as 0, so it also lands
        // on the last track.
        val idx = ((currentTrackIndex ?: 0) - 1 + tracks.size) % tracks.size
        loadUri(idx)?.let { if (loadTrack(it, tracks, idx, loadUri)) play() }
    }

    fun next(tracks: List<MusicTrack>, loadUri: (Int) -> Uri?) {
        if (tracks.isEmpty()) return
        // With no current index, -1 + 1 selects track 0; index 4 of 5 wraps to 0.
        val idx = ((currentTrackIndex ?: -1) + 1) % tracks.size
        loadUri(idx)?.let { if (loadTrack(it, tracks, idx, loadUri)) play() }
    }

    private fun startCapture() {
        stopCapture()
        val mp = player ?: return
        // Uses the largest supported capture size, capped at FFT_SIZE, so there are at most 512
        // magnitude bins below.
        val sizeRange = Visualizer.getCaptureSizeRange()
        val size = sizeRange[1].coerceAtMost(FFT_SIZE)
        // If creating the Visualizer throws, visualizer stays null, but the packet coroutine still
        // starts and resends whatever audioFrame holds.
        visualizer = try {
            Visualizer(mp.audioSessionId).apply {
                captureSize = size
                setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                    override fun onWaveFormDataCapture(v: Visualizer, waveform: ByteArray, samplingRate: Int) {}
                    override fun onFftDataCapture(v: Visualizer, fft: ByteArray, samplingRate: Int) {
                        // Reads the capture as n interleaved real/imaginary byte pairs scaled by
                        // 1/128; bin 0 uses only the first byte, read as unsigned.
                        val n = fft.size / 2
                        val mags = FloatArray(n)
                        mags[0] = (fft[0].toInt() and 0xFF) / 128f
                        for (i in 1 until n) {
                            val r = fft[2 * i].toFloat()
                            val im = fft[2 * i + 1].toFloat()
                            mags[i] = sqrt(r * r + im * im) / 128f
                        }
                        // Visualizer reports samplingRate in milliHertz, hence the /1000; at
                        // 44100000 and a 1024-byte capture this is about 43.07 Hz per bin.
                        val freqPerBin = samplingRate / 1000f / fft.size

                        // 32 bandas logarítmicas, 20Hz–10kHz
                        fun normalize(rms: Float, refBase: Float): Float {
                            // Caps the result at sensitivity / 10 rather than 1, so at sensitivity
                            // 5 these levels top out at 0.5; norms under 0.05 become 0.
                            val threshold = sensitivity / 10f
                            val norm = rms / refBase * (sensitivity / 5f)
                            if (norm < 0.05f) return 0f
                            return norm.coerceAtMost(threshold)
                        }

                        fun normalizeUI(rms: Float, refBase: Float): Float {
                            val norm = rms / refBase * (sensitivity / 5f)
                            if (norm < 0.05f) return 0f
                            return norm.coerceAtMost(1.0f)
                        }

                        // Band i spans 20 * 500^(i/32) to 20 * 500^((i+1)/32) Hz. At 43.07 Hz per
                        // bin, band 0 (20 to 24.3 Hz) gets bins 1 to 0, widened to bins 1 and 2,
                        // and band 31 (about 8234 to 10000 Hz) uses bins 191 to 231. refBase falls
                        // from 8 at band 0 to 3 at band 31.
                        val bands = FloatArray(32) { i ->
                            val freqMin = 20f * 500f.pow(i / 32f)
                            val freqMax = 20f * 500f.pow((i + 1) / 32f)
                            val binMin = (freqMin / freqPerBin).toInt().coerceAtLeast(1)
                            val binMax = (freqMax / freqPerBin).toInt().coerceAtMost(mags.size - 1)
                            val refBase = 8f - (i / 31f) * 5f
                            normalizeUI(bandRms(mags, binMin, binMax.coerceAtLeast(binMin + 2)), refBase * 0.3f)
                        }

                        // vol is the RMS of the lowest quarter of bins (about 0 to 5.5 kHz with
                        // 512 bins) against 0.05; bass, mid and tre average the already normalised
                        // bands 0-3, 5-15 and 16-31, then pass through normalize again.
                        val vol = normalize(bandRms(mags, 0, mags.size / 4), 0.05f)
                        val bass = normalize(bands.take(4).average().toFloat(), 1.0f)
                        val mid = normalize(bands.slice(5..15).average().toFloat(), 1.0f)
                        val tre = normalize(bands.slice(16..31).average().toFloat(), 1.0f)

                        val frame = AudioFrame(vol, bass, mid, tre, bands)
                        mainHandler.post { audioFrame = frame }
                    }
                }, Visualizer.getMaxCaptureRate(), false, true)
                enabled = true
            }
        } catch (_: Exception) { null }
        startBleTimer()
    }

    /**
     * The reset of audioFrame is posted, so audioFrame keeps its last values until the main looper
     * runs it.
     */
    fun stopCapture() {
        visualizer?.enabled = false
        visualizer?.release()
        visualizer = null
        mainHandler.post { audioFrame = AudioFrame() }
    }

    /**
     * Sends the latest audioFrame every 25 ms, about 40 packets per second, from an IO coroutine;
     * calling stopBleTimer first keeps a single sender.
     */
    private fun startBleTimer() {
        stopBleTimer()
        bleTimerJob = bleScope.launch {
            while (isActive) {
                val af = audioFrame
                val sn = sensitivity.toInt().coerceIn(1, 10).toByte()
                onAudioPacket?.invoke(af.vol.toU8(), af.bass.toU8(), af.mid.toU8(), af.tre.toU8(), sn)
                delay(25)
            }
        }
    }

    /**
     * Cancelling stops further packets at the next delay, with no final zero packet; pause and
     * forceStop send their own.
     */
    fun stopBleTimer() {
        bleTimerJob?.cancel()
        bleTimerJob = null
        // Clean up old handler
        bleTimerRunnable?.let { bleTimer?.removeCallbacks(it) }
        bleTimer = null
        bleTimerRunnable = null
    }

    /**
     * Stops the producers before releasing the player, then releases the session, which also
     * cancels the notification, the timer, the receivers and audio focus.
     */
    fun teardown() {
        stopMic()
        stopCapture()
        stopBleTimer()
        player?.stop()
        player?.release()
        player = null
        isPlaying = false
        releaseMediaSession()
    }

    // ── Audio Analysis (mic) ──────────────────────

    private fun analyzeFloat(buf: FloatArray, count: Int): AudioFrame {
        // A short read windows only the first count samples and zero-pads the rest; 600 samples,
        // for example, leave 424 zeros, and volRms divides by 600.
        val n = FFT_SIZE.coerceAtMost(count)
        for (i in 0 until n) {
            windowedBuf[i] = buf[i] * hannTable[i]
        }
        for (i in n until FFT_SIZE) windowedBuf[i] = 0f

        var sum = 0f
        for (i in 0 until n) sum += windowedBuf[i] * windowedBuf[i]
        val volRms = sqrt(sum / n)

        val mags = simpleFFT(windowedBuf)
        val n2 = mags.size
        // mags has 512 bins, so each one covers 44100 / 1024, about 43.07 Hz.
        val freqPerBin = 44100f / (n2 * 2)

        fun analyzeNormalize(rms: Float, refBase: Float): Float {
            // Maps x = rms / refBase * sensitivity / 5 to log10(9x + 1), so x = 1 gives exactly 1
            // and x = 0 gives 0. Outputs below 0.05 (x under about 0.0136) become 0, and the
            // result is capped at 1.
            val log = log10(rms / refBase * (sensitivity / 5f) * 9.0 + 1.0).toFloat()
            if (log < 0.05f) return 0f
            return log.coerceAtMost(1f)
        }

        val bands = FloatArray(32) { i ->
            val freqMin = 20f * 500f.pow(i / 32f)
            val freqMax = 20f * 500f.pow((i + 1) / 32f)
            val binMin = (freqMin / freqPerBin).toInt().coerceAtLeast(1)
            val binMax = (freqMax / freqPerBin).toInt().coerceAtMost(n2 - 1)
            val refBase = 8f - (i / 31f) * 5f
            // Uses the same band edges as the Visualizer path, with a reference of refBase * 0.01,
            // which runs from 0.08 for band 0 down to 0.03 for band 31.
            analyzeNormalize(bandRms(mags, binMin, binMax.coerceAtLeast(binMin + 2)), refBase * 0.01f)
        }

        val vol = analyzeNormalize(volRms, 0.015f)
        // Fixed linear splits of the 512 bins: bass is bins 0-31 (up to about 1.4 kHz), mid is
        // 32-127 (up to about 5.5 kHz) and tre is 128-255 (up to about 11 kHz); bins above 255 are
        // not used.
        val bass = analyzeNormalize(bandRms(mags, 0, (n2 / 16).coerceAtLeast(1)), 0.05f)
        val mid = analyzeNormalize(bandRms(mags, n2 / 16, n2 / 4), 0.03f)
        val tre = analyzeNormalize(bandRms(mags, n2 / 4, n2 / 2), 0.02f)

        return AudioFrame(vol, bass, mid, tre, bands)
    }

    /**
     * Root mean square of mags over lo until hi. Indices outside mags count as 0 but still count
     * in the divisor, and an empty or reversed range divides by 1 and yields 0.
     */
    private fun bandRms(mags: FloatArray, lo: Int, hi: Int): Float {
        var sum = 0f
        val c = (hi - lo).coerceAtLeast(1)
        for (i in lo until hi) {
            val m = if (i in mags.indices) mags[i] else 0f
            sum += m * m
        }
        return sqrt(sum / c)
    }

    private fun simpleFFT(samples: FloatArray): FloatArray {
        // Copies the samples into the shared real buffer with zero imaginary parts and zero
        // padding, transforms in place, and keeps the first N/2 magnitudes scaled by 2/N.
        val n = FFT_SIZE.coerceAtMost(samples.size)
        for (i in 0 until n) {
            fftReal[i] = samples[i]
            fftImag[i] = 0f
        }
        for (i in n until FFT_SIZE) {
            fftReal[i] = 0f
            fftImag[i] = 0f
        }
        fftInPlace(fftReal, fftImag, FFT_SIZE)
        val half = FloatArray(FFT_SIZE / 2)
        for (i in half.indices) {
            val r = fftReal[i]; val im = fftImag[i]
            half[i] = sqrt(r * r + im * im) / FFT_SIZE * 2f
        }
        return half
    }

    private fun fftInPlace(real: FloatArray, imag: FloatArray, n: Int) {
        // The first pass puts elements in bit-reversed index order using an incrementally reversed
        // counter j; swapping only when i < j moves each pair once. n must be a power of two.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                real[i] = real[j].also { real[j] = real[i] }
                imag[i] = imag[j].also { imag[j] = imag[i] }
            }
        }
        // Iterative radix-2 butterflies: stage len combines the halves of each len-long block with
        // twiddle e^(-2πik/len), advanced by repeated complex multiplication by wlen instead of
        // calling cos and sin for every k.
        var len = 2
        while (len <= n) {
            val ang = -2.0 * Math.PI / len
            val wlen_r = cos(ang).toFloat()
            val wlen_i = sin(ang).toFloat()
            for (i in 0 until n step len) {
                var w_r = 1f; var w_i = 0f
                for (k in 0 until len / 2) {
                    val u_r = real[i + k]; val u_i = imag[i + k]
                    val v_r = real[i + k + len / 2] * w_r - imag[i + k + len / 2] * w_i
                    val v_i = real[i + k + len / 2] * w_i + imag[i + k + len / 2] * w_r
                    real[i + k + len / 2] = u_r - v_r
                    imag[i + k + len / 2] = u_i - v_i
                    real[i + k] = u_r + v_r
                    imag[i + k] = u_i + v_i
                    val t_r = w_r * wlen_r - w_i * wlen_i
                    w_i = w_r * wlen_i + w_i * wlen_r
                    w_r = t_r
                }
            }
            len = len shl 1
        }
    }

    /**
     * Clamps to 0..1 and scales to 0..255; results above 127 become negative Byte values with the
     * same bit pattern, so 1.0 gives 255, stored as -1 (0xFF).
     */
    private fun Float.toU8(): Byte = (this.coerceIn(0f, 1f) * 255).toInt().toByte()
}
