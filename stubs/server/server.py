#!/usr/bin/env python3
# Stand-in for the media server the app talks to (stubs/server): a small working server, standard
# library only, answering the /emby/... URLs that ApiClient and ApiClientEx build from state kept in
# memory (optionally saved under --data): users, a music and a video library with small real media
# files (media/), user data (favourites, resume points, plays), playback reports, offline actions,
# sync jobs and camera uploads. Auth-less: any token is taken; a known token picks its user.
# Start: python3 stubs/server/server.py [--port 8096] [--data DIR] [--songs 520]
import argparse, functools, hashlib, json, os, random, re, struct, threading, time, wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qsl

MEDIA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'media')
TICKS = 10_000_000
LOCK = threading.RLock()


@functools.lru_cache(maxsize=None)
def read(name):
    with open(os.path.join(MEDIA, name), 'rb') as f:
        return f.read()


def wav_ticks(name):
    with wave.open(os.path.join(MEDIA, name)) as w:
        return w.getnframes() * TICKS // w.getframerate()


def mp4_ticks(name):
    d = read(name)
    i = d.find(b'mvhd')
    scale, dur = struct.unpack('>IQ', d[i + 24:i + 36]) if d[i + 4] else struct.unpack('>II', d[i + 16:i + 24])
    return dur * TICKS // scale


def date(t):
    return time.strftime('%Y-%m-%dT%H:%M:%S.000Z', time.gmtime(t))


def seed(n_songs):
    """Builds the initial state: the server, two users, four views and the library items."""
    tag = hashlib.md5(read('image.png')).hexdigest()[:12]
    items, order = {}, [1577836800]

    def add(id, name, type, parent=None, **kw):
        order[0] += 3600
        it = {'Id': id, 'Name': name, 'SortName': name.lower(), 'Type': type, 'ParentId': parent, 'IsFolder': False,
              'DateCreated': date(order[0]), 'ImageTags': {'Primary': tag}, **kw}
        items[id] = it
        return it

    def pair(id):
        return {'Name': items[id]['Name'], 'Id': id}

    for id, name, ctype in [('music', 'Music', 'music'), ('movies', 'Movies', 'movies'),
                            ('tvshows', 'TV Shows', 'tvshows'), ('playlists', 'Playlists', 'playlists')]:
        add(id, name, 'CollectionFolder', CollectionType=ctype, IsFolder=True)
    for id, name in [('artist1', 'Alpha Band'), ('artist2', 'Beta Trio'), ('artist3', 'Guest Singer')]:
        add(id, name, 'MusicArtist', IsFolder=True)
    for id, name in [('genre1', 'Rock'), ('genre2', 'Jazz')]:
        add(id, name, 'MusicGenre', IsFolder=True)
    audio_ticks = wav_ticks('tone.wav')
    for n, (id, name, artist, genre, year) in enumerate([('album1', 'First Light', 'artist1', 'genre1', 2019),
                                                        ('album2', 'Second Wind', 'artist2', 'genre2', 2021)]):
        add(id, name, 'MusicAlbum', 'music', IsFolder=True, ProductionYear=year, AlbumArtist=items[artist]['Name'],
            AlbumArtists=[pair(artist)], ArtistItems=[pair(artist)], Artists=[items[artist]['Name']],
            Genres=[items[genre]['Name']], GenreItems=[pair(genre)])
    for i in range(1, n_songs + 1):
        album = items['album1' if i <= 12 else 'album2']
        artists = album['ArtistItems'] + ([pair('artist3')] if i == 3 else [])
        add('song%d' % i, 'Track %03d' % i, 'Audio', album['Id'], MediaType='Audio', RunTimeTicks=audio_ticks,
            IndexNumber=i if i <= 12 else i - 12, ParentIndexNumber=1, Album=album['Name'], AlbumId=album['Id'],
            AlbumPrimaryImageTag=tag, AlbumArtist=album['AlbumArtist'], AlbumArtists=album['AlbumArtists'],
            ArtistItems=artists, Artists=[a['Name'] for a in artists], Genres=album['Genres'],
            GenreItems=album['GenreItems'], ProductionYear=album['ProductionYear'], SupportsResume=False, _file='tone.wav')
    add('playlist1', 'Road Mix', 'Playlist', 'playlists', MediaType='Audio', IsFolder=True,
        _entries=[['pl1-1', 'song1'], ['pl1-2', 'song13'], ['pl1-3', 'song2']])
    video_ticks = mp4_ticks('video.mp4')
    video = dict(MediaType='Video', RunTimeTicks=video_ticks, SupportsResume=True, _file='video.mp4',
                 Width=64, Height=36, BackdropImageTags=[tag])
    add('movie1', 'Test Pattern', 'Movie', 'movies', ProductionYear=2020, PremiereDate=date(1583020800),
        Overview='Colour bars and two tones.', **video)
    add('series1', 'Loopback Street', 'Series', 'tvshows', IsFolder=True, ProductionYear=2022, BackdropImageTags=[tag])
    ep = dict(SeriesId='series1', SeriesName='Loopback Street', SeriesPrimaryImageTag=tag)
    add('season1', 'Season 1', 'Season', 'series1', IsFolder=True, IndexNumber=1, **ep)
    for i, name in [(1, 'Pilot'), (2, 'Second Hop')]:
        add('episode%d' % i, name, 'Episode', 'season1', IndexNumber=i, ParentIndexNumber=1, SeasonId='season1',
            SeasonName='Season 1', PremiereDate=date(1640995200 + i * 604800), **ep, **video)
    now = time.time()
    return {
        'Server': {'Id': 'standin-server', 'ServerName': 'Stand-in Server', 'Version': '4.8.0.0'},
        'Users': {'user1': {'Id': 'user1', 'Name': 'alice', 'HasPassword': False,
                            'Policy': {'IsAdministrator': True, 'AllowCameraUpload': True, 'EnableMediaPlayback': True}},
                  'user2': {'Id': 'user2', 'Name': 'bob', 'HasPassword': False,
                            'Policy': {'IsAdministrator': False, 'AllowCameraUpload': False, 'EnableMediaPlayback': True}}},
        'Tokens': {'token-user1': 'user1', 'token-user2': 'user2'},
        'Items': items,
        'UserData': {'user1': {'movie1': {'PlaybackPositionTicks': video_ticks * 2 // 5, 'LastPlayedDate': date(now - 60)},
                               'episode1': {'PlaybackPositionTicks': video_ticks // 4, 'LastPlayedDate': date(now - 120)},
                               'song5': {'PlaybackPositionTicks': audio_ticks // 2, 'LastPlayedDate': date(now - 180)},
                               'song1': {'IsFavorite': True}, 'album1': {'IsFavorite': True}, 'artist1': {'IsFavorite': True},
                               'song2': {'Played': True, 'PlayCount': 3, 'LastPlayedDate': date(now - 3600)},
                               'song4': {'Played': True, 'PlayCount': 5, 'LastPlayedDate': date(now - 7200)}},
                     'user2': {}},
        'Reports': [], 'OfflineActions': [], 'SyncJobs': [], 'SyncJobItems': [], 'CameraUploads': {},
    }


class Store:
    def __init__(self, data_dir, n_songs):
        self.dir, self.n_songs, self.blobs = data_dir, n_songs, {}
        path = data_dir and os.path.join(data_dir, 'state.json')
        self.s = seed(n_songs)
        if path and os.path.exists(path):
            self.s.update(json.load(open(path)))

    def save(self):
        if self.dir:
            os.makedirs(self.dir, exist_ok=True)
            tmp = os.path.join(self.dir, 'state.json.tmp')
            with open(tmp, 'w') as f:
                json.dump({k: v for k, v in self.s.items() if k != 'Items'}, f)  # the library is seeded
            os.replace(tmp, os.path.join(self.dir, 'state.json'))

    def put_blob(self, key, body):
        if self.dir:
            os.makedirs(os.path.join(self.dir, 'uploads'), exist_ok=True)
            with open(os.path.join(self.dir, 'uploads', hashlib.md5(key.encode()).hexdigest()), 'wb') as f:
                f.write(body)
        else:
            self.blobs[key] = body

    # --- user data and items as the app reads them ---
    def ud(self, uid, iid):
        return self.s['UserData'].setdefault(uid, {}).setdefault(iid, {})

    def user_data(self, uid, it):
        u = self.s['UserData'].get(uid, {}).get(it['Id'], {})
        pos, run = u.get('PlaybackPositionTicks', 0), it.get('RunTimeTicks')
        return {'ItemId': it['Id'], 'Key': it['Id'], 'IsFavorite': u.get('IsFavorite', False),
                'Played': u.get('Played', False), 'PlayCount': u.get('PlayCount', 0), 'PlaybackPositionTicks': pos,
                'PlayedPercentage': pos * 100.0 / run if pos and run else None, 'LastPlayedDate': u.get('LastPlayedDate')}

    def dto(self, it, uid, host, entry=None):
        d = {k: v for k, v in it.items() if not k.startswith('_')}
        d['ServerId'] = self.s['Server']['Id']
        d['UserData'] = self.user_data(uid, it)
        if entry:
            d['PlaylistItemId'] = entry
        if it.get('IsFolder'):
            d['ChildCount'] = len(self.children(it['Id']))
        if it.get('_file'):
            d['MediaSources'] = [self.media_source(it, host)]
        return d

    def media_source(self, it, host):
        f, iid = it['_file'], it['Id']
        ms = {'Id': iid, 'Name': it['Name'], 'Protocol': 'Http', 'Type': 'Default', 'Path': f,
              'Container': f.rsplit('.', 1)[1], 'Size': len(read(f)), 'RunTimeTicks': it['RunTimeTicks'],
              'SupportsDirectPlay': True, 'SupportsDirectStream': True, 'SupportsTranscoding': False}
        if it['MediaType'] == 'Audio':
            ms['MediaStreams'] = [{'Type': 'Audio', 'Index': 0, 'Codec': 'pcm_u8', 'Channels': 1, 'SampleRate': 8000,
                                   'IsDefault': True, 'DisplayTitle': 'PCM Mono'}]
            return ms
        ms['DefaultAudioStreamIndex'], streams = 1, [
            {'Type': 'Video', 'Index': 0, 'Codec': 'h264', 'Width': 64, 'Height': 36, 'IsDefault': True}]
        for i, lang, title in [(1, 'eng', 'English AAC'), (2, 'fre', 'French AAC')]:
            streams.append({'Type': 'Audio', 'Index': i, 'Codec': 'aac', 'Language': lang, 'DisplayTitle': title,
                            'Channels': 1, 'IsDefault': i == 1})
        for i, lang, fmt in [(3, 'eng', 'srt'), (4, 'fre', 'vtt')]:
            streams.append({'Type': 'Subtitle', 'Index': i, 'Codec': fmt, 'Language': lang, 'DeliveryFormat': fmt,
                            'DisplayTitle': '%s (%s)' % (lang, fmt.upper()), 'IsExternal': True, 'IsTextSubtitleStream': True,
                            'DeliveryMethod': 'External', 'SupportsExternalStream': True,
                            'DeliveryUrl': 'http://%s/emby/Videos/%s/%s/Subtitles/%d/Stream.%s' % (host, iid, iid, i, fmt)})
        ms['MediaStreams'] = streams
        return ms

    def children(self, pid):
        it = self.s['Items'].get(pid)
        if it and it['Type'] == 'Playlist':
            return [(self.s['Items'][i], e) for e, i in it['_entries'] if i in self.s['Items']]
        return [(x, None) for x in self.s['Items'].values() if x['ParentId'] == pid
                and (pid or x['Type'] == 'CollectionFolder')]

    def under(self, it, pid):
        top = it
        while top['ParentId']:
            if top['ParentId'] == pid:
                return True
            top = self.s['Items'].get(top['ParentId'])
            if not top:
                return False
        return pid is None and top is not it and top['Type'] == 'CollectionFolder'

    def scope(self, q):
        """Items picked by Ids, ParentId and Recursive, then by type, artist, genre and tag filters."""
        items = self.s['Items']
        if q.get('ids'):
            lst = [(items[i], None) for i in q['ids'].split(',') if i in items]
        elif q.get('recursive', '').lower() == 'true':
            pid = q.get('parentid') or None
            if pid in items and items[pid]['Type'] == 'Playlist':
                lst = self.children(pid)
            else:
                lst = [(x, None) for x in items.values() if self.under(x, pid)]
        else:
            lst = self.children(q.get('parentid') or None)

        def names(key):
            return {v.lower() for v in q.get(key, '').split(',') if v}
        inc, exc, media = names('includeitemtypes'), names('excludeitemtypes'), names('mediatypes')
        lst = [(x, e) for x, e in lst if (not inc or x['Type'].lower() in inc) and x['Type'].lower() not in exc
               and (not media or x.get('MediaType', '').lower() in media)]
        for key, field in [('artistids', 'ArtistItems'), ('albumartistids', 'AlbumArtists'),
                           ('genreids', 'GenreItems'), ('tagids', 'TagItems')]:
            if q.get(key):
                want = set(q[key].split(','))
                lst = [(x, e) for x, e in lst if want & {p['Id'] for p in x.get(field, [])}]
        return lst

    def shape(self, lst, q, uid, host, keep_order=False):
        """Search term, Filters, SortBy/SortOrder and StartIndex/Limit over (item, entry) pairs."""
        if q.get('searchterm'):
            lst = [(x, e) for x, e in lst if q['searchterm'].lower() in x['Name'].lower()]
        ud = lambda x: self.user_data(uid, x)
        tests = {'isfavorite': lambda x: ud(x)['IsFavorite'], 'isplayed': lambda x: ud(x)['Played'],
                 'isunplayed': lambda x: not ud(x)['Played'], 'isfolder': lambda x: x.get('IsFolder'),
                 'isnotfolder': lambda x: not x.get('IsFolder'),
                 'isresumable': lambda x: ud(x)['PlaybackPositionTicks'] > 0}
        for f in q.get('filters', '').lower().split(','):
            if f in tests:
                lst = [(x, e) for x, e in lst if tests[f](x)]
        keys = {'sortname': lambda x: x['SortName'], 'name': lambda x: x['Name'].lower(),
                'isfolder': lambda x: not x.get('IsFolder'), 'parentindexnumber': lambda x: x.get('ParentIndexNumber') or 0,
                'indexnumber': lambda x: x.get('IndexNumber') or 0, 'dateplayed': lambda x: ud(x)['LastPlayedDate'] or '',
                'playcount': lambda x: ud(x)['PlayCount'], 'datecreated': lambda x: x['DateCreated'],
                'premieredate': lambda x: x.get('PremiereDate') or '', 'productionyear': lambda x: x.get('ProductionYear') or 0,
                'album': lambda x: x.get('Album') or '', 'random': lambda x: random.random()}
        sort = [keys[k] for k in q.get('sortby', '').lower().split(',') if k in keys]
        if sort or not keep_order:
            sort = sort or [keys['sortname']]
            lst.sort(key=lambda p: [k(p[0]) for k in sort], reverse=q.get('sortorder', '').lower() == 'descending')
        start = int(q.get('startindex') or 0)
        page = lst[start:start + int(q['limit'])] if q.get('limit') else lst[start:]
        return {'Items': [self.dto(x, uid, host, e) for x, e in page], 'TotalRecordCount': len(lst), 'StartIndex': start}

    def people(self, q, field, uid, host):
        """Artists, album artists or genres of the items in scope (songs and albums by default)."""
        q2 = dict(q, recursive='true')
        q2.setdefault('includeitemtypes', 'Audio,MusicAlbum')
        ids = {p['Id'] for x, _ in self.scope(q2) for f in field.split(',') for p in x.get(f, [])}
        return self.shape([(self.s['Items'][i], None) for i in ids], q, uid, host)

    # --- what the app reports ---
    def played(self, uid, iid, ticks, stopped, when):
        it = self.s['Items'].get(iid)
        if not it:
            return
        u = self.ud(uid, iid)
        u['LastPlayedDate'] = when
        u['PlaybackPositionTicks'] = ticks or 0
        run = it.get('RunTimeTicks')
        if stopped and run and (ticks or 0) >= run * (0.98 if it.get('MediaType') == 'Audio' else 0.9):
            u.update(Played=True, PlayCount=u.get('PlayCount', 0) + 1, PlaybackPositionTicks=0)

    def create_job(self, req, device):
        items = self.s['Items']
        picked = []
        for iid in req.get('ItemIds') or []:
            it = items.get(iid)
            if not it:
                continue
            kids = [x for x, _ in self.children(iid)] if it.get('IsFolder') else [it]
            picked += [x for x in kids if x.get('_file')]
        uid = req.get('UserId') or 'user1'
        if req.get('UnwatchedOnly'):
            picked = [x for x in picked if not self.user_data(uid, x)['Played']]
        picked = picked[:req['ItemLimit']] if req.get('ItemLimit') else picked
        job = {'Id': str(len(self.s['SyncJobs']) + 1), 'TargetId': req.get('TargetId') or device, 'UserId': uid,
               'ItemIds': req.get('ItemIds'), 'ParentId': req.get('ParentId'), 'Name': picked[0]['Name'] if picked else '',
               'Status': 'Transferring' if req.get('Downloaded') else 'ReadyToTransfer',
               'ItemCount': len(picked), 'DateCreated': date(time.time())}
        self.s['SyncJobs'].append(job)
        new = []
        for n, it in enumerate(picked):
            ji = {'Id': len(self.s['SyncJobItems']) + 1, 'JobId': job['Id'], 'ItemId': it['Id'], 'ItemName': it['Name'],
                  'MediaSourceId': it['Id'], 'TargetId': job['TargetId'], 'Status': job['Status'],
                  'JobItemIndex': n, 'Progress': 100.0 if req.get('Downloaded') else 0.0, 'DateCreated': job['DateCreated']}
            self.s['SyncJobItems'].append(ji)
            new.append(ji)
        return {'Job': job, 'JobItems': new}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    store = None

    def log_message(self, fmt, *args):
        if os.environ.get('STUB_SERVER_LOG'):
            super().log_message(fmt, *args)

    def send(self, code, body=b'', ctype='application/json; charset=utf-8', extra=None):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        if body:
            self.send_header('Content-Type', ctype)
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def send_file(self, data, ctype):
        m = re.match(r'bytes=(\d*)-(\d*)', self.headers.get('Range', ''))
        if not m or not (m.group(1) or m.group(2)):
            return self.send(200, data, ctype, {'Accept-Ranges': 'bytes'})
        a = int(m.group(1)) if m.group(1) else len(data) - int(m.group(2))
        b = min(int(m.group(2)), len(data) - 1) if m.group(1) and m.group(2) else len(data) - 1
        if a >= len(data):
            return self.send(416, extra={'Content-Range': 'bytes */%d' % len(data)})
        self.send(206, data[a:b + 1], ctype, {'Accept-Ranges': 'bytes', 'Content-Range': 'bytes %d-%d/%d' % (a, b, len(data))})

    def auth(self):
        """Token and device id from X-Emby-Token, api_key, or the (X-Emby-)Authorization header."""
        h = self.headers.get('X-Emby-Authorization') or self.headers.get('Authorization') or ''
        fields = dict(re.findall(r'(\w+)="?([^",]*)"?', h))
        token = self.headers.get('X-Emby-Token') or self.q.get('api_key') or fields.get('Token')
        return token, fields.get('DeviceId') or self.q.get('deviceid')

    def handle_any(self):
        url = urlparse(self.path)
        self.q = {k.lower(): v for k, v in parse_qsl(url.query, keep_blank_values=True)}
        n = int(self.headers.get('Content-Length') or 0)
        self.body = self.rfile.read(n) if n else b''
        while 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            size = int(self.rfile.readline().split(b';')[0], 16)
            self.body += self.rfile.read(size + 2)[:size]  # the chunk and its CRLF (no trailers are sent)
            if not size:
                break
        path = re.sub(r'^/emby(?=/|$)', '', url.path, flags=re.I).rstrip('/')
        for method, pattern, fn in ROUTES:
            m = re.fullmatch(pattern, path, re.I)
            if m and method in (self.command.replace('HEAD', 'GET'), '*'):
                with LOCK:
                    return fn(self, *m.groups())
        self.send(404, {'Error': 'No route for %s %s' % (self.command, url.path)})

    do_GET = do_POST = do_DELETE = do_HEAD = handle_any

    # --- route helpers ---
    @property
    def st(self):
        return self.store.s

    def user(self, uid=None):
        token, _ = self.auth()
        return uid or self.q.get('userid') or self.st['Tokens'].get(token) or next(iter(self.st['Users']))

    def json_body(self):
        return json.loads(self.body or b'null')

    def host(self):
        return self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port

    def changed(self, code=204, body=b''):
        self.store.save()
        self.send(code, body)


def r_public_info(h):
    s = h.st['Server']
    h.send(200, dict(s, LocalAddress='http://' + h.host()))


def r_endpoint(h):
    ip = h.client_address[0]
    local = ip.startswith('127.') or ip == '::1'
    h.send(200, {'IsLocal': local, 'IsInNetwork': local or ip.startswith(('10.', '192.168.'))})


def r_user(h, uid):
    u = h.st['Users'].get(uid)
    h.send(200, dict(u, ServerId=h.st['Server']['Id'])) if u else h.send(404, {'Error': 'No user ' + uid})


def r_item(h, uid, iid):
    it = h.st['Items'].get(iid)
    h.send(200, h.store.dto(it, h.user(uid), h.host())) if it else h.send(404, {'Error': 'No item ' + iid})


def r_items(h, uid=None):
    h.send(200, h.store.shape(h.store.scope(h.q), h.q, h.user(uid), h.host(), keep_order=bool(h.q.get('ids'))
                              or h.st['Items'].get(h.q.get('parentid'), {}).get('Type') == 'Playlist'))


def r_views(h, uid):
    h.send(200, h.store.shape(h.store.children(None), {}, h.user(uid), h.host(), keep_order=True))


def r_resume(h, uid):
    uid = h.user(uid)
    q = dict(h.q, recursive='true', sortby='DatePlayed', sortorder='Descending')
    lst = [(x, e) for x, e in h.store.scope(q) if not x.get('IsFolder')
           and h.store.user_data(uid, x)['PlaybackPositionTicks'] > 0 and not h.store.user_data(uid, x)['Played']]
    h.send(200, h.store.shape(lst, q, uid, h.host()))


def r_latest(h, uid):
    q = dict(h.q, recursive='true', sortby='DateCreated', sortorder='Descending', limit=h.q.get('limit') or '20')
    h.send(200, h.store.shape(h.store.scope(q), q, h.user(uid), h.host())['Items'])


def r_people(h, field):
    h.send(200, h.store.people(h.q, field, h.user(), h.host()))


def r_favorite(h, uid, iid):
    it = h.st['Items'].get(iid)
    if not it:
        return h.send(404, {'Error': 'No item ' + iid})
    h.store.ud(uid, iid)['IsFavorite'] = h.command == 'POST'
    h.changed(200, h.store.user_data(uid, it))


def r_image(h, iid, itype, index):
    it = h.st['Items'].get(iid)
    tags = it and ([it['ImageTags'][itype.capitalize()]] if itype.capitalize() in it['ImageTags'] else
                   it.get('BackdropImageTags', []) if itype.lower() == 'backdrop' else [])
    if not tags or int(index or 0) >= len(tags):
        return h.send(404, {'Error': 'No %s image for %s' % (itype, iid)})
    h.send(200, read('image.png'), 'image/png', {'ETag': tags[int(index or 0)]})


def r_stream(h, kind, iid, rest):
    it = h.st['Items'].get(iid)
    if not it or not it.get('_file'):
        return h.send(404, {'Error': 'No media for ' + iid})
    f = it['_file']
    h.send_file(read(f), 'audio/wav' if f.endswith('.wav') else 'video/mp4')


def r_subtitle(h, iid, index, fmt):
    it = h.st['Items'].get(iid)
    streams = it and it.get('_file') and h.store.media_source(it, h.host())['MediaStreams']
    sub = [s for s in streams or [] if s['Index'] == int(index) and s['Type'] == 'Subtitle']
    if not sub:
        return h.send(404, {'Error': 'No subtitle %s for %s' % (index, iid)})
    text = read(sub[0]['Language'] + '.srt').decode()
    if fmt.lower() == 'vtt':
        text = 'WEBVTT\n\n' + re.sub(r'(\d\d:\d\d:\d\d),(\d\d\d)', r'\1.\2', text)
    h.send(200, text.encode(), 'text/vtt' if fmt.lower() == 'vtt' else 'application/x-subrip')


def r_report(h, event):
    body, (token, device) = h.json_body() or {}, h.auth()
    uid = h.user()
    h.st['Reports'].append({'Event': event or 'Playing', 'UserId': uid, 'DeviceId': device, 'Date': date(time.time()),
                            'Body': body})
    if event:
        h.store.played(uid, body.get('ItemId'), body.get('PositionTicks'), event.lower() == 'stopped', date(time.time()))
    h.changed()


def r_offline_actions(h):
    for a in h.json_body() or []:
        h.st['OfflineActions'].append(a)
        if a.get('Type') == 0:
            h.store.played(a.get('UserId') or h.user(), a.get('ItemId'), a.get('PositionTicks'), True,
                           a.get('Date') or date(time.time()))
    h.changed()


def r_sync_data(h):
    body = h.json_body() or {}
    target = body.get('TargetId')
    dropped = {ji['ItemId'] for ji in h.st['SyncJobItems'] if ji['TargetId'] == target and ji['Status'] == 'Cancelled'}
    h.send(200, {'ItemIdsToRemove': [i for i in body.get('LocalItemIds') or []
                                     if i not in h.st['Items'] or i in dropped]})


def r_ready(h):
    target = h.q.get('targetid')
    h.send(200, [dict(ji, Item=h.store.dto(h.st['Items'][ji['ItemId']], h.user(), h.host()))
                 for ji in h.st['SyncJobItems'] if ji['TargetId'] == target and ji['Status'] == 'ReadyToTransfer'])


def r_jobs(h):
    if h.command == 'GET':
        return h.send(200, {'Items': h.st['SyncJobs'], 'TotalRecordCount': len(h.st['SyncJobs'])})
    h.changed(200, h.store.create_job(h.json_body() or {}, h.auth()[1]))


def r_transferred(h, jid):
    ji = [j for j in h.st['SyncJobItems'] if j['Id'] == int(jid)]
    if not ji:
        return h.send(404, {'Error': 'No sync job item ' + jid})
    ji[0].update(Status='Synced', Progress=100.0)
    job = [j for j in h.st['SyncJobs'] if j['Id'] == ji[0]['JobId']][0]
    if all(j['Status'] == 'Synced' for j in h.st['SyncJobItems'] if j['JobId'] == job['Id']):
        job['Status'] = 'Completed'
    h.changed()


def r_camera(h):
    device = h.q.get('deviceid') or h.auth()[1]
    if h.command == 'GET':
        files = h.st['CameraUploads'].get(device, [])
        return h.send(200, {'DeviceId': device, 'FilesUploaded': [{k: f[k] for k in ('Id', 'Name', 'Album')} for f in files]})
    if not device or not h.q.get('id'):
        return h.send(400, {'Error': 'DeviceId and Id are required'})
    files = h.st['CameraUploads'].setdefault(device, [])
    files[:] = [f for f in files if f['Id'] != h.q['id']]
    files.append({'Id': h.q['id'], 'Name': h.q.get('name'), 'Album': h.q.get('album'), 'Size': len(h.body),
                  'UserId': h.user(), 'Date': date(time.time())})
    h.store.put_blob(device + '/' + h.q['id'], h.body)
    h.changed()


def r_test_state(h):
    h.send(200, {k: v for k, v in h.st.items() if k != 'Items'})


def r_test_reset(h):
    h.store.s = seed(h.store.n_songs)
    h.store.blobs.clear()
    h.changed()


ROUTES = [
    ('GET', r'/system/info/public', r_public_info),
    ('GET', r'/system/endpoint', r_endpoint),
    ('GET', r'/users/([^/]+)/views', r_views),
    ('GET', r'/users/([^/]+)/items/resume', r_resume),
    ('GET', r'/users/([^/]+)/items/latest', r_latest),
    ('GET', r'/users/([^/]+)/items', r_items),
    ('GET', r'/users/([^/]+)/items/([^/]+)', r_item),
    ('GET', r'/users/([^/]+)', r_user),
    ('GET', r'/items', r_items),
    ('GET', r'/items/([^/]+)', lambda h, iid: r_item(h, None, iid)),
    ('*', r'/users/([^/]+)/favoriteitems/([^/]+)', r_favorite),
    ('GET', r'/artists', lambda h: r_people(h, ','.join({'albumartist': 'AlbumArtists', 'artist': 'ArtistItems'}.get(
        t.strip().lower(), 'Composers') for t in h.q.get('artisttype', 'artist').split(',')))),
    ('GET', r'/artists/albumartists', lambda h: r_people(h, 'AlbumArtists')),
    ('GET', r'/genres', lambda h: r_people(h, 'GenreItems')),
    ('GET', r'/items/([^/]+)/images/([a-z]+)(?:/(\d+))?', r_image),
    ('GET', r'/(audio|videos)/([^/]+)/(stream[^/]*|universal[^/]*)', r_stream),
    ('GET', r'/(items)/([^/]+)/(download)', r_stream),
    ('GET', r'/videos/([^/]+)/[^/]+/subtitles/(\d+)(?:/\d+)?/stream\.(srt|vtt)', r_subtitle),
    ('POST', r'/sessions/playing(?:/(progress|stopped))?', r_report),
    ('POST', r'/sync/offlineactions', r_offline_actions),
    ('POST', r'/sync/data', r_sync_data),
    ('GET', r'/sync/items/ready', r_ready),
    ('*', r'/sync/jobs', r_jobs),
    ('POST', r'/sync/jobitems/(\d+)/transferred', r_transferred),
    ('*', r'/devices/camerauploads', r_camera),
    ('GET', r'/test/state', r_test_state),
    ('POST', r'/test/reset', r_test_reset),
]


def main():
    p = argparse.ArgumentParser(description='Stand-in media server for the app (loopback only).')
    p.add_argument('--port', type=int, default=8096)
    p.add_argument('--data', help='folder that keeps the state (state.json) and uploads across restarts')
    p.add_argument('--songs', type=int, default=520, help='songs in the music library (over 500 gives two pages)')
    a = p.parse_args()
    Handler.store = Store(a.data, a.songs)
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('stand-in media server on http://127.0.0.1:%d/emby' % a.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
