// Stand-in for the station's servers, which can't be had here; not the real ones.
// - Station API: GET <live_endpoint><station id> answers that station's live data from
//   stations.json, read anew on each request; GET /images/<name> serves the placeholders in images/.
// - Stream: GET <streaming_url's path> serves a generated tone as PCM in WAV.
// - Chat: a socket.io server with the room protocol that ChatFragment speaks.
// Each listens on this machine at the ports that the app's string resources name.
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const strings = fs.readFileSync(path.join(__dirname, '../src/main/res/values/strings.xml'), 'utf8');
const setting = (name) => strings.match(new RegExp(`<string name="${name}">([^<]*)</string>`))[1];

// A live stream never ends: a WAV header with the largest data size, then a 440 Hz tone, 16-bit
// mono at 8 kHz, one second at a time for as long as the client reads.
const RATE = 8000;
const header = Buffer.alloc(44);
header.write('RIFF', 0); header.writeUInt32LE(0xffffffff, 4); header.write('WAVEfmt ', 8);
header.writeUInt32LE(16, 16); header.writeUInt16LE(1, 20); header.writeUInt16LE(1, 22);
header.writeUInt32LE(RATE, 24); header.writeUInt32LE(RATE * 2, 28); header.writeUInt16LE(2, 32); header.writeUInt16LE(16, 34);
header.write('data', 36); header.writeUInt32LE(0xffffffff - 36, 40);
const second = Buffer.alloc(RATE * 2);
for (let i = 0; i < RATE; i++) second.writeInt16LE(Math.round(8000 * Math.sin(2 * Math.PI * 440 * i / RATE)), i * 2);
const streamPath = new URL(setting('streaming_url')).pathname;
const live = setting('live_endpoint');

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://localhost').pathname;
  if (url === streamPath) {
    res.writeHead(200, { 'Content-Type': 'audio/wav' });
    res.write(header);
    const more = () => { while (res.write(second)); };
    res.on('drain', more);
    return more();
  }
  if (url.startsWith(live)) {
    const station = JSON.parse(fs.readFileSync(path.join(__dirname, 'stations.json'), 'utf8'))[url.slice(live.length)];
    if (!station) { res.writeHead(404); return res.end(); }
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify(station));
  }
  const image = path.join(__dirname, 'images', path.basename(url));
  if (url.startsWith('/images/') && fs.existsSync(image)) {
    res.writeHead(200, { 'Content-Type': 'image/png' });
    return res.end(fs.readFileSync(image));
  }
  res.writeHead(404);
  res.end();
}).listen(Number(setting('api_port')), () => console.log(`station API and stream on port ${setting('api_port')}`));

// Chat: each room keeps its history; each user the names that it has blocked.
const PAGE = 10;
const rooms = {};
const blocked = {};
const reports = [];
let nextId = 1;

const pad = (n) => String(n).padStart(2, '0');
// The form of java.sql.Timestamp, which Message.formatTimestamp reads.
const stamp = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const history = (room) => (rooms[room] = rooms[room] || []);
const visible = (list, username) => {
  const names = blocked[username] || new Set();
  return list.filter((m) => !names.has(m.username));
};

const chat = new Server(Number(setting('socket_port')));
chat.on('connection', (socket) => {
  // The app sends each payload as a JSON string.
  const on = (event, handler) => socket.on(event, (payload) => handler(typeof payload === 'string' ? JSON.parse(payload) : payload));

  on('register', ({ room, username }) => {
    socket.join(room);
    socket.emit('blockedUsernames', [...(blocked[username] || [])].map((name) => ({ username: name })));
    socket.emit('messages', visible(history(room), username).slice(-PAGE));
  });
  on('message', ({ username, message, room }) => {
    const sent = { id: String(nextId++), username, message, timestamp: stamp(new Date()) };
    history(room).push(sent);
    socket.to(room).emit('messages', [sent]);
  });
  on('getPreviousMessages', ({ end_message_id, room, username }) => {
    const list = history(room);
    const end = list.findIndex((m) => m.id === end_message_id);
    socket.emit('prevMessages', end < 0 ? [] : visible(list.slice(0, end), username).slice(-PAGE));
  });
  on('reportMessage', ({ id, room }) => {
    rooms[room] = history(room).filter((m) => m.id !== id);
    socket.to(room).emit('messageReported', { id });
  });
  on('reportUser', (report) => reports.push(report));
  on('blockUser', ({ username, bad_username }) => {
    (blocked[username] = blocked[username] || new Set()).add(bad_username);
    socket.emit('blockedUsernames', [{ username: bad_username }]);
  });
});
console.log(`chat on port ${setting('socket_port')}`);
