/*
 * The alarm book's engine. MonitorBook calls SecretTrendEngine.handle(inputJson) for every step
 * and reads the JSON string it returns. It holds the page's config and the kline bars of each
 * watched market, plans the REST requests and market sockets, and turns the bars into cards:
 * price, change, volume ratio and close direction, flashing on close flips and volume spikes.
 * Plain ES5, so both the phone's sandbox and Rhino run it.
 */
var SecretTrendEngine = (function () {
  var REST_MAX_AGE_MS = 60000;
  var VOLUME_BARS = 20;
  var KEEP_BARS = 200;
  var config = { symbols: [] };
  var bars = {};
  var restAt = {};

  function parse(value) {
    return typeof value === 'string' ? JSON.parse(value) : value;
  }

  // Klines in the futures REST form: [openTime, open, high, low, close, volume, closeTime, ...].
  // Every bar but the last is closed; the last is closed once its close time has passed.
  function readKlines(value, now) {
    var rows = parse(value) || [];
    var out = [];
    for (var i = 0; i < rows.length; i++) {
      var row = rows[i];
      out.push({ t: Number(row[0]), o: String(row[1]), h: String(row[2]), l: String(row[3]),
        c: String(row[4]), v: String(row[5]),
        x: i < rows.length - 1 || (now > 0 && Number(row[6]) < now) });
    }
    return out;
  }

  function configure(input) {
    config = input;
    if (!(config.symbols instanceof Array)) config.symbols = [];
    if (config.pageSymbol && config.pageBars) bars[config.pageSymbol] = readKlines(config.pageBars, 0);
    return {};
  }

  function ingestRest(input) {
    bars[input.symbol] = readKlines(input.body, input.now);
    restAt[input.symbol] = input.now;
    return {};
  }

  function ingestWs(input) {
    var text = String(input.text).replace(/^\s+|\s+$/g, '');
    if (text === 'ping') return { reply: 'pong' };
    var frame = JSON.parse(text);
    if (frame.ping !== undefined) return { reply: JSON.stringify({ pong: frame.ping }) };
    if (frame.e === 'kline' && frame.k) {
      var k = frame.k;
      var bar = { t: Number(k.t), o: String(k.o), h: String(k.h), l: String(k.l), c: String(k.c),
        v: String(k.v), x: k.x === true };
      var list = bars[input.symbol] || (bars[input.symbol] = []);
      var last = list[list.length - 1];
      if (last && last.t === bar.t) {
        list[list.length - 1] = bar;
      } else if (!last || bar.t > last.t) {
        // A new bar starts, so the one before it has closed.
        if (last) last.x = true;
        list.push(bar);
        if (list.length > KEEP_BARS) list.splice(0, list.length - KEEP_BARS);
      }
    }
    return { reply: '' };
  }

  function closedBars(list) {
    var out = [];
    for (var i = 0; i < list.length; i++) if (list[i].x) out.push(list[i]);
    return out;
  }

  function direction(bar) {
    return Number(bar.c) >= Number(bar.o) ? '多' : '空';
  }

  // Volume ratio of the last closed bar against the mean of the 20 closed bars before it, and the
  // last closed bar's direction, flipped when it differs from the bar before.
  function signals(list) {
    var closed = closedBars(list);
    var out = { ratio: null, dir: null, flip: false };
    var n = closed.length;
    if (n > VOLUME_BARS) {
      var sum = 0;
      for (var i = n - 1 - VOLUME_BARS; i < n - 1; i++) sum += Number(closed[i].v);
      var mean = sum / VOLUME_BARS;
      out.ratio = mean > 0 ? Number(closed[n - 1].v) / mean : 0;
    }
    if (n >= 2) {
      out.dir = direction(closed[n - 1]);
      out.flip = out.dir !== direction(closed[n - 2]);
    }
    return out;
  }

  function card(symbol, list) {
    var last = list[list.length - 1];
    var change = '';
    var tone = 'flat';
    if (list.length >= 2 && Number(list[list.length - 2].c) !== 0) {
      var percent = (Number(last.c) / Number(list[list.length - 2].c) - 1) * 100;
      change = (percent > 0 ? '+' : '') + percent.toFixed(2) + '%';
      if (percent > 0) tone = 'up';
      else if (percent < 0) tone = 'down';
    }
    var s = signals(list);
    var meta = (s.ratio === null ? '量能未就绪' : '量能 ' + s.ratio.toFixed(2) + 'x') + ' · '
        + (s.dir === null ? '方向未就绪' : '方向 ' + (s.flip ? '翻' : '') + s.dir);
    return { pair: symbol, price: last.c, change: change, tone: tone, meta: meta };
  }

  function watched() {
    var out = [];
    if (config.pageSymbol) out.push(config.pageSymbol);
    for (var i = 0; i < config.symbols.length; i++) {
      var symbol = config.symbols[i].symbol;
      if (symbol && out.indexOf(symbol) < 0) out.push(symbol);
    }
    return out;
  }

  function plan(input) {
    var requests = [];
    var sockets = [];
    for (var i = 0; i < config.symbols.length; i++) {
      var item = config.symbols[i];
      if (!item.symbol) continue;
      if (item.rest && (!bars[item.symbol] || !(restAt[item.symbol] > 0)
          || input.now - restAt[item.symbol] > REST_MAX_AGE_MS)) {
        requests.push({ symbol: item.symbol, url: item.rest, kind: 'kline' });
      }
      // The chart page's own socket brings the page symbol's frames while it is held.
      if (item.ws && !(input.pageSocketHeld && item.symbol === config.pageSymbol)) {
        sockets.push({ symbol: item.symbol, url: item.ws, messages: item.messages || [],
          heartbeat: item.heartbeat || '' });
      }
    }
    var cards = [];
    var flash = [];
    var symbols = watched();
    for (var j = 0; j < symbols.length; j++) {
      var list = bars[symbols[j]];
      if (!list || !list.length) continue;
      if (cards.length < 3) cards.push(card(symbols[j], list));
      var s = signals(list);
      if (s.flip || (s.ratio !== null && s.ratio >= 2)) {
        flash.push({ symbol: symbols[j], flip: s.flip, volume: s.ratio !== null && s.ratio >= 2 });
      }
    }
    var lines = [];
    for (var c = 0; c < cards.length; c++) {
      lines.push(cards[c].pair + ' ' + cards[c].price + (cards[c].change ? ' ' + cards[c].change : '')
          + ' · ' + cards[c].meta);
    }
    var opacity = Number(config.opacity) || 0;
    return { requests: requests, sockets: sockets, cards: cards, flash: flash,
      resident: lines.length ? lines[0] : '', overlay: lines.join('\n'),
      floatOn: config.floatOn === true, opacity: Math.max(0, Math.min(100, Math.round(opacity))) };
  }

  function exportSnapshot() {
    var kept = {};
    for (var symbol in bars) {
      if (bars.hasOwnProperty(symbol)) kept[symbol] = bars[symbol].slice(-KEEP_BARS);
    }
    return { bars: kept, at: restAt };
  }

  // Restores each symbol of the snapshot unless newer bars are held already.
  function importSnapshot(input) {
    var snapshot = parse(input.snapshot);
    for (var symbol in snapshot.bars) {
      if (!snapshot.bars.hasOwnProperty(symbol)) continue;
      var at = snapshot.at && snapshot.at[symbol] || 0;
      if (!bars[symbol] || at > (restAt[symbol] || 0)) {
        bars[symbol] = snapshot.bars[symbol];
        if (at) restAt[symbol] = at;
      }
    }
    return {};
  }

  var ops = { configure: configure, ingestRest: ingestRest, ingestWs: ingestWs, plan: plan,
    'export': exportSnapshot, 'import': importSnapshot };

  return {
    handle: function (inputJson) {
      try {
        var input = JSON.parse(inputJson);
        var op = ops[input.op];
        return JSON.stringify(op ? op(input) : {});
      } catch (e) {
        // A frame or body that can't be read is skipped, so one bad input never stops the loop.
        return JSON.stringify({ reply: '', error: String(e && e.message || e) });
      }
    }
  };
})();
