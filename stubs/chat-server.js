#!/usr/bin/env node
// STAND-IN for the team's chat server, which can't be had here. It answers the /api/v1/ calls
// that src/main/java/com/melririo/welfare/data/RcClient.kt makes, with the JSON shapes that the
// app's data classes decode. State (accounts, rooms, subscriptions, messages, tokens) is real and
// kept in memory, seeded from chat-data.json (or the file given as the second argument).
// Node standard library only; listens on 127.0.0.1.
//   node stubs/chat-server.js PORT [data.json] [refuse-query]     (PORT 0 picks a free port)
// With refuse-query the *.messages calls refuse a `query` cursor, as newer servers do, so the
// app falls back to *.history with `oldest`.
// Prints "chat stand-in listening on http://127.0.0.1:PORT" once it is ready.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const port = Number(process.argv[2] || 3000);
const seed = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'chat-data.json'), 'utf8'));
const refuseQuery = process.argv[4] === 'refuse-query';

const now = () => Date.now();
const iso = (ms) => new Date(ms).toISOString();
const users = seed.users.map((u) => ({ ...u }));
const rooms = seed.rooms.map((r) => ({ ...r, members: [...r.members], updatedAt: now() }));
const messages = seed.messages.map((m) => ({ ...m, ts: Date.parse(m.ts) }));
const subs = seed.subscriptions.map((s) => ({
  rid: s.rid, u: s.u, unread: s.unread || 0, alert: !!s.alert,
  userMentions: s.userMentions || 0, groupMentions: s.groupMentions || 0, open: s.open !== false, updatedAt: now(),
}));
const tokens = new Map(); // token -> user id

const userById = (id) => users.find((u) => u._id === id);
const roomById = (id) => rooms.find((r) => r._id === id);
const brief = (u) => ({ _id: u._id, username: u.username, name: u.name });
const userRow = (u) => ({
  _id: u._id, name: u.name, username: u.username, emails: [{ address: u.email, verified: true }],
  roles: u.roles, active: u.active, status: u.status,
});
const messageJson = (m) => ({
  _id: m._id, rid: m.rid, ts: iso(m.ts), u: brief(userById(m.u)), msg: m.msg,
  ...(m.t ? { t: m.t } : {}), _updatedAt: iso(m.ts),
});
const lastOf = (rid) => messages.filter((m) => m.rid === rid).sort((a, b) => b.ts - a.ts)[0];
// A direct room is named after the other member, as the signed-in user sees it.
const other = (room, uid) => userById(room.members.find((m) => m !== uid) || uid);
const roomJson = (r, uid) => {
  const last = lastOf(r._id);
  const peer = r.t === 'd' ? other(r, uid) : null;
  return {
    _id: r._id, t: r.t, name: peer ? peer.username : r.name, fname: peer ? peer.name : r.fname,
    msgs: messages.filter((m) => m.rid === r._id).length, usersCount: r.members.length,
    topic: r.topic, _updatedAt: iso(r.updatedAt),
    ...(last ? { lm: iso(last.ts), lastMessage: messageJson(last) } : {}),
  };
};
const subJson = (s) => {
  const r = roomById(s.rid);
  const info = roomJson(r, s.u);
  return {
    _id: `${s.rid}-${s.u}`, rid: s.rid, t: r.t, name: info.name, fname: info.fname, unread: s.unread,
    alert: s.alert, userMentions: s.userMentions, groupMentions: s.groupMentions, open: s.open,
    u: brief(userById(s.u)), _updatedAt: iso(s.updatedAt),
  };
};

class Fail extends Error {
  constructor(code, error) { super(error); this.code = code; }
}
const need = (cond, code, error) => { if (!cond) throw new Fail(code, error); };

function signedIn(req) {
  const uid = tokens.get(req.headers['x-auth-token']);
  need(uid && uid === req.headers['x-user-id'], 401, 'You must be logged in to do this.');
  return userById(uid);
}

function memberRoom(q, me, kinds) {
  const room = roomById(q.get('roomId') || '');
  need(room && kinds.includes(room.t), 404, 'Room not found');
  need(room.t === 'c' || room.members.includes(me._id), 403, 'You are not a member of this room');
  return room;
}

function sinceOf(q) {
  const s = q.get('updatedSince');
  if (!s) return 0;
  const ms = Date.parse(s);
  need(!Number.isNaN(ms), 400, 'Invalid date for updatedSince');
  return ms;
}

function history(q, me, kind, cursor) {
  const room = memberRoom(q, me, [kind]);
  const count = Number(q.get('count') || 50);
  let list = messages.filter((m) => m.rid === room._id);
  if (cursor === 'query' && q.get('query')) {
    need(!refuseQuery, 400, 'The usage of the "query" parameter is not allowed');
    const gt = (((JSON.parse(q.get('query')) || {}).ts || {}).$gt || {}).$date;
    if (gt) list = list.filter((m) => m.ts > Date.parse(gt));
  }
  if (cursor === 'oldest' && q.get('oldest')) list = list.filter((m) => m.ts > Date.parse(q.get('oldest')));
  list = list.sort((a, b) => b.ts - a.ts).slice(0, count);
  return { messages: list.map(messageJson), count: list.length, success: true };
}

const routes = {
  'POST /api/v1/login': (q, body) => {
    const u = users.find((x) => x.username === body.user || x.email === body.user);
    need(u && u.password === body.password, 400, 'Incorrect username or password.');
    need(u.active, 400, 'This account is deactivated.');
    const token = crypto.randomBytes(18).toString('hex');
    tokens.set(token, u._id);
    return { status: 'success', data: { userId: u._id, authToken: token, me: brief(u) } };
  },
  'GET /api/v1/me': (q, body, me) => ({ ...brief(me), status: me.status, statusConnection: me.status, success: true }),
  'GET /api/v1/subscriptions.get': (q, body, me) => {
    const since = sinceOf(q);
    const update = subs.filter((s) => s.u === me._id && s.updatedAt > since).map(subJson);
    return { update, remove: [], success: true };
  },
  'GET /api/v1/rooms.get': (q, body, me) => {
    const since = sinceOf(q);
    const mine = rooms.filter((r) => r.members.includes(me._id) && r.updatedAt > since);
    return { update: mine.map((r) => roomJson(r, me._id)), remove: [], success: true };
  },
  'GET /api/v1/channels.list': (q, body, me) => ({ channels: rooms.filter((r) => r.t === 'c').map((r) => roomJson(r, me._id)), success: true }),
  'GET /api/v1/groups.list': (q, body, me) => ({
    groups: rooms.filter((r) => r.t === 'p' && r.members.includes(me._id)).map((r) => roomJson(r, me._id)), success: true,
  }),
  'GET /api/v1/im.list': (q, body, me) => ({
    ims: rooms.filter((r) => r.t === 'd' && r.members.includes(me._id)).map((r) => roomJson(r, me._id)), success: true,
  }),
  'GET /api/v1/channels.messages': (q, body, me) => history(q, me, 'c', 'query'),
  'GET /api/v1/groups.messages': (q, body, me) => history(q, me, 'p', 'query'),
  'GET /api/v1/im.messages': (q, body, me) => history(q, me, 'd', 'query'),
  'GET /api/v1/channels.history': (q, body, me) => history(q, me, 'c', 'oldest'),
  'GET /api/v1/groups.history': (q, body, me) => history(q, me, 'p', 'oldest'),
  'GET /api/v1/im.history': (q, body, me) => history(q, me, 'd', 'oldest'),
  'POST /api/v1/chat.sendMessage': (q, body, me) => {
    const room = roomById(body.rid || '');
    need(room, 404, 'Room not found');
    need(room.members.includes(me._id), 403, 'You are not a member of this room');
    need(typeof body.msg === 'string' && body.msg.trim() !== '', 400, 'The message is empty');
    const m = { _id: crypto.randomBytes(9).toString('hex'), rid: room._id, u: me._id, ts: now(), msg: body.msg };
    messages.push(m);
    room.updatedAt = m.ts;
    for (const s of subs.filter((x) => x.rid === room._id && x.u !== me._id)) {
      const u = userById(s.u);
      s.unread += 1;
      s.alert = true;
      if (new RegExp(`@${u.username}\\b`).test(m.msg)) s.userMentions += 1;
      if (/@(all|here)\b/.test(m.msg)) s.groupMentions += 1;
      s.open = true;
      s.updatedAt = m.ts;
    }
    return { message: messageJson(m), success: true };
  },
  'POST /api/v1/subscriptions.read': (q, body, me) => {
    const s = subs.find((x) => x.rid === body.rid && x.u === me._id);
    need(s, 404, 'Room not found');
    Object.assign(s, { unread: 0, alert: false, userMentions: 0, groupMentions: 0, updatedAt: now() });
    return { success: true };
  },
  'GET /api/v1/users.list': (q, body, me) => {
    const count = Number(q.get('count') || 50);
    const list = users.slice(0, count).map(userRow);
    return { users: list, count: list.length, offset: 0, total: users.length, success: true };
  },
  'POST /api/v1/users.create': (q, body, me) => {
    need(me.roles.includes('admin'), 403, 'User does not have the permissions required for this action [error-unauthorized]');
    for (const f of ['name', 'username', 'email', 'password']) need(body[f] && String(body[f]).trim(), 400, `The field ${f} is required`);
    need(/^[A-Za-z0-9._-]+$/.test(body.username), 400, `${body.username} is not a valid username`);
    need(!users.some((u) => u.username.toLowerCase() === body.username.toLowerCase()), 400, `Username is already in use: ${body.username}`);
    need(!users.some((u) => u.email.toLowerCase() === String(body.email).toLowerCase()), 400, `Email is already in use: ${body.email}`);
    const u = {
      _id: 'u-' + crypto.randomBytes(6).toString('hex'), username: body.username, name: body.name, password: body.password,
      email: body.email, roles: body.roles && body.roles.length ? body.roles : ['user'], active: body.active !== false,
      status: 'offline', requirePasswordChange: !!body.requirePasswordChange,
    };
    users.push(u);
    if (body.joinDefaultChannels) {
      for (const r of rooms.filter((x) => x.t === 'c')) {
        r.members.push(u._id);
        subs.push({ rid: r._id, u: u._id, unread: 0, alert: false, userMentions: 0, groupMentions: 0, open: true, updatedAt: now() });
      }
    }
    return { user: userRow(u), success: true };
  },
};

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  let raw = '';
  req.on('data', (c) => { raw += c; });
  req.on('end', () => {
    let code = 200;
    let out;
    try {
      const route = routes[`${req.method} ${url.pathname}`];
      need(route, 404, `No route ${req.method} ${url.pathname}`);
      let body = {};
      if (raw) {
        try { body = JSON.parse(raw); } catch (e) { throw new Fail(400, 'The request body is not JSON'); }
      }
      const me = url.pathname === '/api/v1/login' ? null : signedIn(req);
      out = route(url.searchParams, body, me);
    } catch (e) {
      code = e instanceof Fail ? e.code : 500;
      out = { success: false, status: 'error', error: e.message };
    }
    res.writeHead(code, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out));
  });
});
server.listen(port, '127.0.0.1', () => {
  console.log(`chat stand-in listening on http://127.0.0.1:${server.address().port}`);
});
