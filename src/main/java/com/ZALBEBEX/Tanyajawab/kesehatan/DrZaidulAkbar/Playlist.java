package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A screen's list of tracks with its current position, its repeat and shuffle modes and the
 * details of the podcast channel it was expanded from. Playlists are made only by
 * PlaylistExpander and read back from their saved file by PlaylistLoader.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the current track moves on: MANUAL is the screens' "next" button. */
    public enum AdvanceReason { MANUAL }

    /** The screens hand every expandable playlist to their playlist service, which expands it. */
    public enum ExpansionMode { AUTOMATIC }

    /**
     * The tokens of the {@code <Screen>_track_types} arrays, one per track: a file in the
     * playlist's asset folder, a remote audio file, a live stream, or a podcast feed (RSS 2.0)
     * that expands into one track per item with an enclosure.
     */
    public enum TrackType
    {
        ASSET, REMOTE, LIVE_STREAM, FEED;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    /** The class name of the screen that owns the playlist. */
    public String id;
    /** The playlist's name, such as "Audio600619/playlist_3"; also its asset folder. */
    public String title;
    /** Asset tracks are opened as folder + "/" + uri. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state: AudioService keeps it on the playlist it plays, so rows show it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Details of the podcast channel, carried over by the playlist services on each expansion. */
    public String author, category, description, artwork, homepage, copyright;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
        this.folder = title;
    }

    /**
     * True when one of the entries is a podcast feed, which only a playlist service expands.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TrackType.valueOf(types[i]) == TrackType.FEED && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the audio service's. A
     * playlist keeps no state shared between instances, so there is nothing to refresh.
     */
    public static void prepareComparison()
    {
    }

    public int size()
    {
        return items.size();
    }

    /** @return The item at {@code index}, or null when the index is not valid */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** @return The current index, -1 when there is none */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** @return The index of this very item, -1 when it is not in the list */
    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    /** @return The index of the first item with this uri, -1 when there is none */
    public int indexOf(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * True only when the other playlist exists and holds the same tracks in the same positions.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** True when {@code other} is this very object. */
    public boolean isIdenticalTo(Object other)
    {
        return this == other;
    }

    /** Draws a new random order; the current track stays current. */
    public void shuffle()
    {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Moves back one track; from the first it wraps to the last when repeating all tracks. */
    public void previous()
    {
        if (currentIndex > 0)
            currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = items.size() - 1;
    }

    /** Moves on one track; from the last it wraps to the first when repeating all tracks. */
    public void advance(AdvanceReason reason)
    {
        if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
            currentIndex = 0;
    }

    /**
     * Builds a playlist from the four index-aligned track arrays (files, titles, descriptions,
     * track types). A feed entry is fetched over HTTP and adds one track per item that has an
     * enclosure, and its channel details go to the playlist. Remote entries without a scheme are
     * relative to the content server setting, and enclosures to their feed's URL.
     */
    public static class PlaylistExpander
    {
        public String id;
        public String title;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String author, category, description, artwork, homepage, copyright;

        private final List<AudioItem> items = new ArrayList<>();
        /** Written by cancel() on the main thread while the tracks are added on another. */
        private volatile PlaylistLoader.StoreState state = PlaylistLoader.StoreState.PENDING;

        public PlaylistExpander(Context context)
        {
        }

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes)
        {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the tracks on the calling thread. A feed that cannot be read makes build() return
         * null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes)
        {
            if (state != PlaylistLoader.StoreState.PENDING)
                return this;
            state = PlaylistLoader.StoreState.RUNNING;
            try
            {
                for (int i = 0; i < files.length && !isCancelled(); i++)
                {
                    TrackType type = TrackType.valueOf(trackTypes[i]);
                    if (type == TrackType.FEED)
                        addFeed(resolve(files[i]));
                    else
                        items.add(new AudioItem(type == TrackType.ASSET ? files[i] : resolve(files[i]),
                                titles[i], descriptions[i], type));
                }
                if (state == PlaylistLoader.StoreState.RUNNING)
                    state = PlaylistLoader.StoreState.DONE;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                if (state == PlaylistLoader.StoreState.RUNNING)
                    state = PlaylistLoader.StoreState.FAILED;
            }
            return this;
        }

        /** @return The playlist, or null when a feed could not be read or the build was cancelled */
        public Playlist build()
        {
            if (hasFailed() || isCancelled())
                return null;
            Playlist playlist = new Playlist(id, title);
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.author = author;
            playlist.category = category;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.homepage = homepage;
            playlist.copyright = copyright;
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel()
        {
            state = PlaylistLoader.StoreState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.StoreState.CANCELLED;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.StoreState.RUNNING;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.StoreState.PENDING;
        }

        private boolean hasFailed()
        {
            return state == PlaylistLoader.StoreState.FAILED;
        }

        private static String resolve(String entry) throws IOException
        {
            // The content server setting: the default preferences' value, else the resource's
            Context context = AudioApplication.context;
            return new URL(new URL(PreferenceManager.getDefaultSharedPreferences(context).getString(
                    "content_server", context.getString(R.string.content_server))), entry).toString();
        }

        private void addFeed(String feedUrl) throws IOException
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try
            {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
                Element channel;
                try (InputStream in = connection.getInputStream())
                {
                    channel = child(feedParserFactory().newDocumentBuilder()
                            .parse(in).getDocumentElement(), "channel");
                }
                catch (ParserConfigurationException | SAXException e)
                {
                    throw new IOException(feedUrl + ": " + e.getMessage(), e);
                }
                if (channel == null)
                    throw new IOException(feedUrl + ": no RSS channel");

                String channelTitle = text(channel, "title");
                author = valueOr(text(channel, "itunes:author"), author);
                category = valueOr(text(channel, "category"), category);
                description = valueOr(text(channel, "description"), description);
                Element image = child(channel, "image");
                artwork = valueOr(absolute(feedUrl, image == null ? null : text(image, "url")), artwork);
                homepage = valueOr(absolute(feedUrl, text(channel, "link")), homepage);
                copyright = valueOr(text(channel, "copyright"), copyright);

                for (Node node = channel.getFirstChild(); node != null; node = node.getNextSibling())
                {
                    Element enclosure = "item".equals(node.getNodeName())
                            ? child((Element) node, "enclosure") : null;
                    if (enclosure == null || enclosure.getAttribute("url").isEmpty())
                        continue;
                    Element item = (Element) node;
                    AudioItem track = new AudioItem(absolute(feedUrl, enclosure.getAttribute("url")),
                            text(item, "title"), text(item, "description"), TrackType.REMOTE);
                    track.artist = valueOr(text(item, "itunes:author"), author);
                    track.album = channelTitle;
                    Matcher year = YEAR.matcher(valueOr(text(item, "pubDate"), ""));
                    track.year = year.find() ? year.group() : null;
                    items.add(track);
                }
            }
            finally
            {
                connection.disconnect();
            }
        }

        /** @return A parser factory that fetches no external DTD or entity and expands no entity */
        private static DocumentBuilderFactory feedParserFactory()
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (ParserConfigurationException e)
            {
                // The platform's parser does not know the features; entities stay unexpanded
            }
            return factory;
        }

        /** @return {@code link} resolved against the feed's URL, or null when there is none */
        private static String absolute(String feedUrl, String link) throws IOException
        {
            return link == null ? null : new URL(new URL(feedUrl), link).toString();
        }

        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        private static String valueOr(String value, String fallback)
        {
            return value != null ? value : fallback;
        }

        /** @return The first child element named {@code name} */
        private static Element child(Element parent, String name)
        {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof Element && name.equals(node.getNodeName()))
                    return (Element) node;
            }
            return null;
        }

        /** @return The trimmed text of the first child element named {@code name}, or null */
        private static String text(Element parent, String name)
        {
            Element element = child(parent, name);
            return element == null ? null : element.getTextContent().trim();
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, stamped with the time of the
     * save, and reads it back in two steps: load reads the file and its time stamp, getPlaylist
     * then makes the playlist.
     */
    public static class PlaylistLoader
    {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject body;

        /** For loading. */
        public PlaylistLoader()
        {
        }

        /** For saving {@code playlist}. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its time stamp. A missing file throws FileNotFoundException; a file
         * that cannot be read or is no saved playlist throws IOException.
         */
        public void load(Context context, String filename) throws IOException
        {
            if (isCancelled())
                return;
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = file.getLong("timestamp");
                body = file.getJSONObject("playlist");
            }
            catch (IOException | JSONException e)
            {
                throw failed(filename, e);
            }
            if (state == StoreState.RUNNING)
                state = StoreState.DONE;
        }

        /** @return The playlist of the file that load read */
        public Playlist getPlaylist(Context context)
        {
            Playlist loaded = new Playlist(body.optString("id", null), body.optString("title", null));
            loaded.author = body.optString("author", null);
            loaded.category = body.optString("category", null);
            loaded.description = body.optString("description", null);
            loaded.artwork = body.optString("artwork", null);
            loaded.homepage = body.optString("homepage", null);
            loaded.copyright = body.optString("copyright", null);
            JSONArray tracks = body.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++)
            {
                JSONObject track = tracks.optJSONObject(i);
                String type = track.optString("type", null);
                AudioItem item = new AudioItem(track.optString("uri", null),
                        track.optString("title", null), track.optString("description", null),
                        type == null ? null : TrackType.valueOf(type));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                loaded.items.add(item);
            }
            loaded.currentIndex = loaded.items.isEmpty() ? -1 : 0;
            return loaded;
        }

        /** Writes the playlist with the current time; a save is never cut off by a cancel. */
        public void save(Context context, String filename) throws IOException
        {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("homepage", playlist.homepage)
                        .put("copyright", playlist.copyright);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type == null ? null : item.type.name()));
                }
                json.put("items", tracks);
                out.write(new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlist", json)
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException | JSONException e)
            {
                throw failed(filename, e);
            }
            if (state == StoreState.RUNNING)
                state = StoreState.DONE;
        }

        /** Marks a running load or save as failed; a file that is no saved playlist is an IOException too. */
        private IOException failed(String filename, Exception e)
        {
            if (state == StoreState.RUNNING)
                state = StoreState.FAILED;
            return e instanceof IOException ? (IOException) e : new IOException(filename + ": " + e.getMessage(), e);
        }

        public boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == StoreState.FAILED;
        }

        public boolean isRunning()
        {
            return state == StoreState.RUNNING;
        }

        public boolean isPending()
        {
            return state == StoreState.PENDING;
        }
    }
}
