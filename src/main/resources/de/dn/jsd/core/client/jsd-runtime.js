// The JSD browser runtime: the client side of protocol 1 (de.dn.jsd.core.protocol.Protocol).
// It keeps the server's component tree as real DOM elements under #jsd-root and sends the
// events the server listens for. Served as it is, with no build step.
(() => {
  'use strict';
  const config = JSON.parse(document.getElementById('jsd-config').textContent);
  const host = document.getElementById('jsd-root');
  const elements = new Map();          // component id -> element
  const listeners = new Map();         // component id -> Map(event type -> listener record)
  const awaitingAck = new Map();       // client seq -> pessimistic listener record
  let socket = null;
  let rootId = null;
  let desktopId = null;
  let seq = null;                      // the last server seq applied, for resume
  let clientSeq = 0;
  let stopped = false;
  let retries = 0;

  function send(message) {
    if (socket && socket.readyState === WebSocket.OPEN) {
      socket.send(JSON.stringify(message));
    }
  }

  function socketUrl() {
    const params = new URLSearchParams(location.search);
    if (desktopId !== null) {
      // A reconnect returns to the desktop shown last; the cookie set by a join link now holds.
      params.set('desktop', desktopId);
      params.delete('join');
    }
    const query = params.toString();
    return (location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + config.wsPath
        + (query ? '?' + query : '');
  }

  function connect() {
    socket = new WebSocket(socketUrl());
    socket.onopen = () => {
      retries = 0;
      const hello = { t: 'hello', p: config.protocol, w: innerWidth, h: innerHeight,
        dpr: devicePixelRatio, locale: navigator.language || config.locale };
      if (seq !== null) {
        hello.resume = { seq };
      }
      send(hello);
    };
    socket.onmessage = (event) => receive(JSON.parse(event.data));
    socket.onclose = () => {
      if (!stopped) {
        setTimeout(connect, Math.min(5000, 200 * 2 ** retries++));
      }
    };
  }

  function receive(message) {
    switch (message.t) {
      case 'welcome':
        rootId = message.root;
        desktopId = message.desktop;
        seq = message.seq;
        document.documentElement.lang = message.locale;
        document.body.className = document.body.className.replace(/\bjsd-theme-\S+/g, '').trim();
        document.body.classList.add('jsd-theme-' + message.theme);
        break;
      case 'resync':
        clear();
        rootId = message.root;
        message.ops.forEach(apply);
        host.replaceChildren(elements.get(rootId) || '');
        seq = message.seq;
        break;
      case 'patch':
        message.ops.forEach(apply);
        seq = message.seq;
        break;
      case 'ack':
        for (const [q, record] of awaitingAck) {
          if (q <= message.q) {
            record.waiting = false;
            awaitingAck.delete(q);
          }
        }
        break;
      case 'toast':
        toast(message.level, message.text);
        break;
      case 'reload':
        stopped = true;
        location.reload();
        break;
      case 'redirect':
        stopped = true;
        location.href = message.url;
        break;
      case 'reject': {
        stopped = true;
        const reason = document.createElement('p');
        reason.textContent = message.reason;
        host.replaceChildren(reason);
        socket.close();
        break;
      }
      case 'ping':
        send({ t: 'pong' });
        break;
      default:
        console.warn('JSD: unknown message', message);
    }
  }

  function clear() {
    for (const id of [...listeners.keys()]) {
      for (const type of [...listeners.get(id).keys()]) {
        unlisten(id, type);
      }
    }
    elements.clear();
    awaitingAck.clear();
  }

  function apply(op) {
    const element = elements.get(op.id);
    switch (op.o) {
      case 'create': {
        const created = document.createElement(op.tag);
        created.jsdId = op.id;
        Object.entries(op.a || {}).forEach(([key, value]) => setAttribute(created, key, value));
        elements.set(op.id, created);
        break;
      }
      case 'insert': {
        const parent = elements.get(op.p);
        const siblings = [...parent.children].filter((child) => child !== element);
        parent.insertBefore(element, siblings[op.i] || null);
        break;
      }
      case 'remove':
        if (element) {
          element.remove();
          [element, ...element.querySelectorAll('*')].forEach(forget);
        }
        break;
      case 'attr':
        setAttribute(element, op.k, op.v);
        break;
      case 'listen':
        listen(op.id, element, op);
        break;
      case 'unlisten':
        unlisten(op.id, op.e);
        break;
      case 'call':
        if (typeof element[op.m] === 'function') {
          element[op.m](...op.args);
        }
        break;
      default:
        console.warn('JSD: unknown operation', op);
    }
  }

  function forget(element) {
    if (element.jsdId !== undefined && elements.get(element.jsdId) === element) {
      for (const type of [...(listeners.get(element.jsdId) || new Map()).keys()]) {
        unlisten(element.jsdId, type);
      }
      elements.delete(element.jsdId);
    }
  }

  function setAttribute(element, key, value) {
    if (key === 'text') {
      // The element's own text node, kept in front of its children.
      if (!element.jsdText) {
        element.jsdText = document.createTextNode('');
        element.prepend(element.jsdText);
      }
      element.jsdText.data = value ?? '';
    } else if (key === 'value') {
      element.value = value ?? '';
    } else if (value === undefined || value === null) {
      element.removeAttribute(key);
    } else {
      element.setAttribute(key, value);
    }
  }

  function listen(id, element, op) {
    unlisten(id, op.e);
    const record = { type: op.e, element, waiting: false, timer: null, last: 0 };
    record.handler = (event) => {
      if (op.pd) {
        event.preventDefault();
      }
      if (op.sp) {
        event.stopPropagation();
      }
      const data = eventData(element, event);
      if (op.db) {
        clearTimeout(record.timer);
        record.timer = setTimeout(() => fire(id, record, op, data), op.db);
        return;
      }
      if (op.th) {
        const now = Date.now();
        if (now - record.last < op.th) {
          return;
        }
        record.last = now;
      }
      fire(id, record, op, data);
    };
    element.addEventListener(op.e, record.handler);
    if (!listeners.has(id)) {
      listeners.set(id, new Map());
    }
    listeners.get(id).set(op.e, record);
  }

  function unlisten(id, type) {
    const record = listeners.get(id)?.get(type);
    if (record) {
      clearTimeout(record.timer);
      record.element.removeEventListener(type, record.handler);
      listeners.get(id).delete(type);
    }
  }

  function eventData(element, event) {
    const data = {};
    if (typeof element.value === 'string') {
      data.value = element.value;
    }
    if (event instanceof MouseEvent) {
      data.button = String(event.button);
      data.detail = String(event.detail);
    }
    if (event instanceof KeyboardEvent) {
      data.key = event.key;
    }
    return data;
  }

  function fire(id, record, op, data) {
    // A pessimistic listener sends nothing more until its last event is acknowledged.
    if (record.waiting) {
      return;
    }
    const q = ++clientSeq;
    if (op.pe) {
      record.waiting = true;
      awaitingAck.set(q, record);
    }
    send({ t: 'event', c: id, e: op.e, d: data, q });
  }

  function toast(level, text) {
    let box = document.querySelector('.jsd-toasts');
    if (!box) {
      box = document.createElement('div');
      box.className = 'jsd-toasts';
      document.body.append(box);
    }
    const item = document.createElement('div');
    item.className = 'jsd-toast jsd-toast-' + level;
    item.textContent = text;
    box.append(item);
    setTimeout(() => item.remove(), level === 'debug' ? 15000 : 5000);
  }

  window.addEventListener('error', (event) =>
    send({ t: 'error', m: event.message, s: event.error && event.error.stack }));
  window.addEventListener('unhandledrejection', (event) =>
    send({ t: 'error', m: String(event.reason), s: event.reason && event.reason.stack }));
  connect();
})();
