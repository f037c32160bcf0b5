#!/usr/bin/env node
// STAND-IN for the release host, which can't be had here. It serves the files of one folder
// (stubs/releases by default): the release manifest update-android.json that ReleaseClient reads,
// and the release file that the manifest names. Node standard library only; listens on 127.0.0.1.
//   node stubs/release-host.js PORT [folder]     (PORT 0 picks a free port)
// Prints "release stand-in listening on http://127.0.0.1:PORT" once it is ready.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const port = Number(process.argv[2] || 3001);
const root = path.resolve(process.argv[3] || path.join(__dirname, 'releases'));

const server = http.createServer((req, res) => {
  const name = decodeURIComponent(new URL(req.url, 'http://127.0.0.1').pathname).replace(/^\/+/, '');
  const file = path.join(root, name);
  if (!name || !file.startsWith(root + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
    res.writeHead(404, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify({ error: `No file ${name}` }));
    return;
  }
  const type = name.endsWith('.json') ? 'application/json' : 'application/vnd.android.package-archive';
  res.writeHead(200, { 'Content-Type': type, 'Content-Length': fs.statSync(file).size });
  fs.createReadStream(file).pipe(res);
});
server.listen(port, '127.0.0.1', () => {
  console.log(`release stand-in listening on http://127.0.0.1:${server.address().port}`);
});
