#!/usr/bin/env python3
"""STAND-IN for the kid-lock family server: NOT the real server, only a plain replacement so the app's
own code can run against this machine. Python 3 standard library only; all state is kept in memory.

    python3 stubs/family_server.py --port 8787 --settings stubs/family.example.json

The first line printed is "PORT <n>" (--port 0 picks a free port). It serves exactly the endpoints that
cn.weltevo.kidlock.Api calls (under /api/device, token in "Authorization: Bearer"), the APK named by
latest_app.url and a plain page for /kid/*.html. Every answer is computed from the request, what earlier
requests changed and the settings file (rules, PIN, calendar, wallet, market, study, review, latest_app).
"""
import argparse, datetime as dt, hashlib, json, math, os, random, re, secrets, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

TZ = dt.timezone(dt.timedelta(hours=8))  # Asia/Shanghai, as Store.ZONE


def day(t=None): return dt.datetime.fromtimestamp(time.time() if t is None else t, TZ).date().isoformat()
def stamp(t=None): return dt.datetime.fromtimestamp(time.time() if t is None else t, TZ).strftime('%Y-%m-%d %H:%M:%S')


class Err(Exception):
    def __init__(self, code, msg): super().__init__(msg); self.code, self.msg = code, msg


class Family:
    def __init__(self, S, base_dir):
        self.S, self.dir, self.seq = S, base_dir, 0
        self.lock = threading.Lock()
        self.tokens, self.links, self.keys = {}, {}, {}
        self.debt = S.get('account', {}).get('debt', 0)
        self.adj, self.reqs, self.orders, self.trades, self.events = [], [], [], [], []
        self.balance, self.pending, self.last_grant = S.get('wallet', {}).get('balance_fen', 0), None, None
        self.usage, self.status, self.eye, self.apps, self.pages = {}, None, {}, [], {}
        self.uploads, self.jobs = {}, {}
        self.since, self.realized, self.sells = day(), 0, 0
        for r in S.get('rewards', []):
            self.add_adj('total', r['minutes'], 'reward', '奖励 %d 分钟' % r['minutes'], note=r.get('note', ''), by_name=r.get('by_name', '爸爸妈妈'))
        for g in S.get('grants', []):
            self.balance += g['amount_fen']
            self.last_grant = dict(id=self.nid(), amount_fen=g['amount_fen'], note=g.get('note', ''))
            self.event('grant', '爸爸妈妈给的零花钱', fen=g['amount_fen'], detail=g.get('note', ''))

    def nid(self): self.seq += 1; return self.seq

    def event(self, kind, title, minutes=0, fen=0, **kw):
        e = dict(id=self.nid(), day=day(), at=stamp()[11:16], kind=kind, title=title, minutes=minutes, fen=fen, **kw)
        self.events.append(e); return e

    def add_adj(self, target, minutes, kind, title, **kw):
        a = dict(id=self.nid(), day=day(), target=target, minutes=minutes, kind=kind, **kw)
        self.adj.append(a)
        if kind not in ('buy', 'sell'): self.event(kind, title, minutes, **{k: v for k, v in kw.items() if k in ('note', 'by_name', 'detail')})
        return a

    # ---- rules and the time pool ----
    def rules(self): return self.S.get('rules', {})

    def dtype(self, d):
        c = self.S.get('calendar', {}).get(d)
        return c or ('school' if dt.date.fromisoformat(d).isoweekday() in self.rules().get('schoolWeekdays', [1, 2, 3, 4, 5]) else 'rest')

    def quota(self, d): return (self.rules().get('daily', {}).get(self.dtype(d)) or {}).get('quota')

    def used_sec(self, d):
        st = self.status
        if st and day(st.get('updated_at', 0) / 1000) == d: return (st.get('total') or {}).get('used', 0)
        always = {p for r in self.rules().get('rules', []) if r.get('mode') == 'always' for p in r.get('apps', [])}
        return sum(v for k, v in self.usage.get(d, {}).items() if k not in always)

    def pool_left(self):
        """Minutes left in today's pool as Policy counts them; None on a day without a quota."""
        d = day(); q = self.quota(d)
        if q is None: return None
        adj = sum(a['minutes'] for a in self.adj if a['day'] == d and a['target'] in ('total', 'borrow', 'repay'))
        return max(0, self.S.get('account', {}).get('carry', 0) + q + adj - (self.used_sec(d) + 30) // 60)

    def own(self): return max(0, (self.pool_left() or 0) - self.debt)

    # ---- config ----
    def config(self):
        S, t = self.S, time.time()
        pin = None
        if S.get('pin'):
            salt = S.get('pin_salt', 'kidlock')
            pin = dict(salt=salt, hash=hashlib.sha256((salt + str(S['pin'])).encode()).hexdigest())
        week = {day(t - 86400 * i) for i in range(7)}
        done = [j for j in self.jobs.values() if self.job_status(j) == 'done']
        study = dict(S.get('study', {}), day=day()); study.setdefault('status', 'none')
        return dict(rules=self.rules(), pin=pin, calendar=S.get('calendar', {}), paused=S.get('paused', False),
                    account=dict(day='', carry=S.get('account', {}).get('carry', 0), debt=self.debt),
                    adjustments=[a for a in self.adj if a['day'] in week],
                    time_requests=sorted(self.reqs, key=lambda r: -r['id'])[:10], wallet=self.wallet(), study=study,
                    review=dict(S.get('review', {}), due=sum(len(j['boxes']) or 1 for j in done), today_done=0),
                    latest_app={k: v for k, v in S.get('latest_app', {}).items() if k != 'file'})

    def wallet(self):
        W = self.S.get('wallet', {}); mpy = W.get('minutes_per_yuan', 6); left = self.pool_left()
        done = -sum(a['minutes'] for a in self.adj if a['day'] == day() and a['kind'] == 'exchange') // mpy
        mx = max(0, min(W.get('max_exchange_yuan', 10) - done, self.own() // mpy)) if W.get('enabled') and left is not None else 0
        w = dict(enabled=W.get('enabled', False), balance_fen=self.balance, minutes_per_yuan=mpy, max_exchange_yuan=mx,
                 convertible_minutes=self.own(), pending=self.pending, last_grant=self.last_grant)
        if self.market_on():
            p = self.product(None, False)
            w['market'] = dict(enabled=True, price=p['price'], change_pct=p['change_pct'], stale_minutes=0, unlimited_today=left is None)
        return w

    # ---- time ----
    def borrow(self, b):
        m, lim = int(b.get('minutes', 0)), self.rules().get('borrowLimit', 0)
        if self.quota(day()) is None or lim <= 0: raise Err(409, '今天不能借哦')
        if m < 1 or self.debt + m > lim: raise Err(409, '最多还能借 %d 分钟' % max(0, lim - self.debt))
        self.debt += m
        return dict(ok=True, adjustment=self.add_adj('borrow', m, 'borrow', '向存钱罐借了 %d 分钟' % m), debt=self.debt)

    def repay(self, b):
        m = int(b.get('minutes', 0))
        if m < 1 or m > self.debt: raise Err(409, '现在只欠 %d 分钟' % self.debt)
        if self.pool_left() is not None and m > self.pool_left(): raise Err(409, '池子里没有这么多时间')
        self.debt -= m
        return dict(ok=True, adjustment=self.add_adj('repay', -m, 'repay', '还给存钱罐 %d 分钟' % m), debt=self.debt)

    def request(self, b):
        m, why = int(b.get('minutes', 0)), str(b.get('reason', '')).strip()
        if not 1 <= m <= 240: raise Err(400, '补多少分钟？要 1~240 分钟')
        if not why: raise Err(400, '说一说这些时间用来做什么了')
        if sum(r['status'] == 'pending' for r in self.reqs) >= 3: raise Err(409, '已经有 3 个申请在等爸爸妈妈看了')
        r = dict(id=self.nid(), minutes=m, reason=why, app_pkg=b.get('app_pkg') or '', status='pending', day=day(),
                 created_at=stamp().replace(' ', 'T'), t=time.time(), granted=0, reply='', decided_by_name='')
        self.reqs.append(r)
        return r

    def cancel_request(self, rid):
        r = next((r for r in self.reqs if r['id'] == rid), None)
        if r is None: raise Err(404, '没有这个申请')
        if r['status'] != 'pending': raise Err(409, '爸爸妈妈已经处理过了，不能撤回')
        r['status'] = 'canceled'
        return r

    def decide(self):
        """settings.requests.auto = approve / reject: pending requests older than after_seconds get it."""
        R = self.S.get('requests', {})
        for r in self.reqs:
            if r['status'] == 'pending' and R.get('auto') in ('approve', 'reject') and time.time() - r['t'] >= R.get('after_seconds', 60):
                r.update(status=R['auto'] + 'd', decided_by_name=R.get('by_name', '妈妈'), reply=R.get('reply', ''))
                if R['auto'] == 'approve':
                    r['granted'] = r['minutes']
                    self.add_adj('total', r['minutes'], 'request', '补时间 %d 分钟' % r['minutes'], request_id=r['id'], by_name=r['decided_by_name'])

    # ---- pocket money ----
    def exchange(self, b):
        y, w = int(b.get('yuan', 0)), self.wallet()
        if not w['enabled']: raise Err(409, '爸爸妈妈没有打开零花钱')
        if y < 1 or y > w['max_exchange_yuan']: raise Err(409, '最多可以换 %d 元' % w['max_exchange_yuan'])
        m = y * w['minutes_per_yuan']
        self.add_adj('total', -m, 'exchange', '时间换钱', detail='%d 分钟换 %d 元' % (m, y))
        self.events[-1]['fen'] = y * 100; self.balance += y * 100
        return dict(ok=True, minutes=m, wallet=self.wallet())

    def withdraw(self, b):
        y = int(b.get('yuan', 0))
        if self.pending: raise Err(409, '还有一笔提现没完成')
        if y < 1 or y * 100 > self.balance: raise Err(409, '最多可以提 %d 元' % (self.balance // 100))
        self.balance -= y * 100
        self.pending = dict(id=self.nid(), amount_fen=y * 100, created_at=stamp())
        self.event('withdraw', '申请提现', fen=-y * 100)
        return dict(ok=True, pending=self.pending, wallet=self.wallet())

    def finish(self, wid, confirm):
        if not self.pending or self.pending['id'] != wid: raise Err(404, '没有这笔提现')
        p, self.pending = self.pending, None
        if confirm: self.event('withdraw', '提现完成', detail='收到 %.2f 元' % (p['amount_fen'] / 100))
        else: self.balance += p['amount_fen']; self.event('withdraw_cancel', '取消提现', fen=p['amount_fen'])
        return dict(ok=True, wallet=self.wallet())

    # ---- market ----
    def M(self): return self.S.get('market', {})
    def market_on(self): return bool(self.M().get('enabled')) and self.S.get('wallet', {}).get('enabled', False)

    def prod(self, sym):
        ps = self.M().get('products') or [dict(product='mix', name='时间指数', base_value=10)]
        return next((p for p in ps if p['product'] == sym), ps[0])

    def hv(self, p, t):
        """The product's price in yuan per hour at time t: a fixed wave set by the settings, changing once a minute."""
        return round(p['base_value'] * (1 + p.get('amp', 0.1) * math.sin(2 * math.pi * (t // 60) / p.get('period', 240))), 2)

    def bars(self, p, start, step, n, fmt):
        out = []
        for i in range(n):
            a = start + i * step; v = [self.hv(p, a + step * j / 6) for j in range(7)]
            out.append(dict(at=fmt(a), o=v[0], c=v[-1], h=max(v), l=min(v)))
        return out

    def product(self, sym, full):
        p, t = self.prod(sym), time.time()
        h, y = self.hv(p, t), self.hv(p, t - 86400)
        mt, left = self.M().get('max_trade_minutes', 120), self.pool_left()
        o = dict(product=p['product'], name=p['name'], price=round(60 / h, 4), change_pct=round((h / y - 1) * 100, 2),
                 base=round(60 / p['base_value'], 4), hour_value=h, tick_at=stamp(t - t % 60), live=p.get('live', ['全天']),
                 stale_minutes=0, halted=False, max_sell_minutes=min(mt, self.own()),
                 max_buy_minutes=min(mt, int(self.balance * round(60 / h, 4) // 100 + 1e-9)))
        if left is None: o['buy_block'] = o['sell_block'] = dict(text='今天不限时，不能买卖')
        if full:
            t0 = t - t % 60; mid = t - (t + 8 * 3600) % 86400
            o['kline'] = dict(base_value=p['base_value'], line=[[stamp(a), self.hv(p, a)] for a in range(int(mid), int(t0) + 1, 300)],
                              k1=self.bars(p, t0 - 59 * 60, 60, 60, stamp), k15=self.bars(p, t0 - t0 % 900 - 59 * 900, 900, 60, stamp),
                              k60=self.bars(p, t0 - t0 % 3600 - 47 * 3600, 3600, 48, stamp), kday=self.bars(p, mid - 29 * 86400, 86400, 30, day),
                              kmonth=self.bars(p, mid - 150 * 86400, 30 * 86400, 6, lambda a: day(a)[:7]))
        return o

    def cost_rate(self): return 100 * self.prod(None)['base_value'] / 60  # fen per minute of own time

    def ledger_time(self):
        own = self.own()
        return dict(own=own, minutes=self.pool_left(), cost_fen=round(own * self.cost_rate()), avg_cost_fen=self.cost_rate(),
                    debt=self.debt, unlimited=self.pool_left() is None)

    def trade(self, b, order=False):
        if not self.market_on(): raise Err(409, '爸爸妈妈关掉了「时间行情」')
        pv, buy, m = self.product(b.get('product'), False), b.get('direction') == 'buy', int(b.get('minutes', 0))
        if pv.get('buy_block'): raise Err(409, pv['buy_block']['text'])
        cap = pv['max_buy_minutes' if buy else 'max_sell_minutes']
        if m < 1 or m > cap: raise Err(409, ('零花钱不够买 %d 分钟' if buy else '没有 %d 分钟能卖') % m)
        # Whole fen, rounded for the family: a buy costs at least and a sale brings at most m / price yuan.
        h, v = pv['hour_value'], m * 100 / pv['price']; fen = math.ceil(v - 1e-9) if buy else math.floor(v + 1e-9); gain = 0
        if buy: self.balance -= fen
        else:
            self.balance += fen; gain = fen - round(m * self.cost_rate()); self.realized += gain; self.sells += 1
        self.add_adj('total', m if buy else -m, 'buy' if buy else 'sell', '')
        tr = dict(id=self.nid(), at=stamp(), product=pv['product'], product_name=pv['name'], direction='buy' if buy else 'sell',
                  minutes=m, price=pv['price'], hour_value=h, fen=-fen if buy else fen, gain_fen=gain, order=order)
        self.trades.append(tr)
        self.event(tr['direction'], '', m if buy else -m, tr['fen'], hour_value=h, product_name=pv['name'], gain_fen=gain, order=order)
        return dict(ok=True, trade=tr, wallet=self.wallet(), time=self.ledger_time())

    def place(self, b):
        M, p = self.M(), self.prod(b.get('product'))
        rg, trig = M.get('range', dict(min=5, max=20)), float(b.get('trigger', 0))
        if not self.market_on(): raise Err(409, '爸爸妈妈关掉了「时间行情」')
        if not rg['min'] <= trig <= rg['max']: raise Err(400, '价格要在范围里')
        if not 1 <= int(b.get('minutes', 0)) <= 1440: raise Err(400, '分钟数要在 1 到 1440 之间')
        if sum(o['status'] == 'open' for o in self.orders) >= M.get('max_open', 5): raise Err(409, '条件单已经挂满了')
        exp = time.time() + 86400 * M.get('order_days', 7)
        o = dict(id=self.nid(), product=p['product'], product_name=p['name'], direction=b.get('direction'), trigger=trig,
                 minutes=int(b['minutes']), status='open', status_text='等待到价', created_at=stamp(), expires_at=stamp(exp), exp=exp)
        self.orders.append(o)
        return o

    def cancel_order(self, oid):
        o = next((o for o in self.orders if o['id'] == oid and o['status'] == 'open'), None)
        if o is None: raise Err(404, '没有这个条件单')
        o.update(status='canceled', status_text='已撤销', done_at=stamp())
        return o

    def check_orders(self):
        for o in [o for o in self.orders if o['status'] == 'open']:
            h = self.hv(self.prod(o['product']), time.time())
            if time.time() > o['exp']: o.update(status='expired', status_text='过期', done_at=stamp())
            elif (h <= o['trigger']) if o['direction'] == 'buy' else (h >= o['trigger']):
                try:
                    tr = self.trade(dict(product=o['product'], direction=o['direction'], minutes=o['minutes']), True)['trade']
                    o.update(status='filled', status_text='成交', fill_fen=abs(tr['fen']), fill_price=tr['price'], done_at=stamp())
                except Err as e: o.update(status='failed', status_text='没成交', reason='没成交：' + e.msg, done_at=stamp())

    def orders_view(self):
        done = sorted([o for o in self.orders if o['status'] != 'open'], key=lambda o: -o['id'])[:20]
        return dict(open=[o for o in self.orders if o['status'] == 'open'], done=done, days=self.M().get('order_days', 7),
                    max_open=self.M().get('max_open', 5), range=self.M().get('range', dict(min=5, max=20)))

    def market(self, q):
        self.check_orders()
        full, sym = q.get('full', ['0'])[0] == '1', q.get('product', [None])[0]
        ps = [self.product(p['product'], full and p['product'] == self.prod(sym)['product']) for p in self.M().get('products', [])]
        return dict(enabled=self.market_on(), wallet=self.wallet(), products=ps, orders=self.orders_view(), trades=self.trades[-50:])

    def ledger(self):
        left, days, out = self.pool_left() or 0, sorted({e['day'] for e in self.events} | set(self.usage) | {day()}, reverse=True)[:30], []
        money = self.balance
        for d in days:
            if d < self.since: break
            its = [dict(e) for e in self.events if e['day'] == d]
            q = self.quota(d)
            if q is not None: its.insert(0, dict(kind='deposit', at='00:00', title='存进今天的时间', minutes=q, fen=0, detail='每天 %d 分钟' % q))
            u = sorted(self.usage.get(d, {}).items(), key=lambda kv: -kv[1]); names = {a.get('pkg'): a.get('label') for a in self.apps}
            if u: its.append(dict(kind='used', at=None, title='玩掉的时间', minutes=-((self.used_sec(d) + 30) // 60), fen=0,
                                  apps=[dict(label=names.get(k) or k, minutes=(v + 30) // 60) for k, v in u[:3]], more_apps=max(0, len(u) - 3)))
            dm, df = sum(i['minutes'] for i in its), sum(i['fen'] for i in its)
            out.append(dict(day=d, items=its, time_end=left, time_start=left - dm, money_end=money, money_start=money - df))
            left, money = left - dm, money - df
        return dict(since=self.since, days=out, realized_fen=self.realized, sells=self.sells, base=round(60 / self.prod(None)['base_value'], 4),
                    wallet_fen=self.balance, time=self.ledger_time())

    def history(self):
        days, prev, p = list(reversed(self.ledger()['days'])), None, self.prod(None)
        out = []
        for d in days:
            close = 12 * 3600 + dt.datetime.fromisoformat(d['day']).replace(tzinfo=TZ).timestamp()
            tf = round(max(0, d['time_end']) * self.hv(p, min(close, time.time())) * 100 / 60)
            a = d['money_end'] + tf
            out.append(dict(day=d['day'], wallet_fen=d['money_end'], time_fen=tf, pool_minutes=d['time_end'],
                            debt=self.debt if d['day'] == day() else 0, asset_fen=a, pnl_fen=0 if prev is None else a - prev))
            prev = a
        return dict(days=out)

    # ---- mistakes ----
    def job_status(self, j):
        if j['status'] == 'queued' and time.time() - j['queued_at'] >= self.S.get('mistakes', {}).get('process_seconds', 5): j['status'] = 'done'
        return j['status']

    def mistakes(self, method, path, b, raw):
        if path == '/uploads' and method == 'POST':
            if raw[:2] != b'\xff\xd8': raise Err(400, '这不是照片')
            u = dict(id=self.nid(), size=len(raw)); self.uploads[u['id']] = u
            return u
        if path == '/jobs' and method == 'POST':
            if b.get('upload_id') not in self.uploads: raise Err(404, '照片没传上来')
            j = dict(id=self.nid(), upload_id=b['upload_id'], subject_id=b.get('subject_id'), status='created', boxes=[])
            self.jobs[j['id']] = j
            return j
        m = re.fullmatch(r'/jobs/(\d+)(/submit)?', path)
        j = self.jobs.get(int(m.group(1))) if m else None
        if j is None: raise Err(404, '没有这个任务')
        if m.group(2) and method == 'POST':
            if j['status'] != 'created': raise Err(400, '已经提交过了')
            j.update(status='queued', queued_at=time.time(), boxes=b.get('boxes', []), rotate=b.get('rotate', 0))
        self.job_status(j)
        return {k: v for k, v in j.items() if k != 'queued_at'}

    # ---- routing ----
    def route(self, method, path, q, b, raw, token):
        if path == '/bind' and method == 'POST':
            name = self.S.get('bind_codes', {}).get(str(b.get('code')))
            if name is None: raise Err(400, '绑定码不对或已过期')
            tok = secrets.token_hex(16); self.tokens[tok] = name
            return dict(token=tok, device_name=name, owner_name=self.S.get('owner_name', ''), student=dict(name=self.S.get('child_name', '')))
        if path == '/latest-app': return {k: v for k, v in self.S.get('latest_app', {}).items() if k != 'file'}
        if token not in self.tokens: raise Err(401, '设备没有绑定或已经解绑')
        if path == '/unbind': del self.tokens[token]; return dict(ok=True)
        if path == '/sync':
            for d, m in (b.get('usage') or {}).items():
                u = self.usage.setdefault(d, {})
                for k, v in m.items(): u[k] = max(u.get(k, 0), int(v))
            for r in b.get('eye') or []: self.eye[r.get('id')] = r
            if 'apps' in b: self.apps = b['apps']
            self.pages.update(b.get('wechat_pages') or {})
            if b.get('status'): self.status = b['status']
            self.decide(); self.check_orders()
            return dict(server_time=int(time.time() * 1000), config=self.config(), usage={d: self.usage[d] for d in (b.get('usage') or {})},
                        orders_done=self.orders_view()['done'])
        if path == '/link-code':
            c = '%06d' % random.randrange(10 ** 6); self.links[c] = time.time() + 600
            return dict(code=c, student=dict(name=self.S.get('child_name', '')), expires_at=stamp(time.time() + 600))
        if path.startswith('/mistakes'): return self.mistakes(method, path[9:], b, raw)
        if path == '/market': return self.market(q)
        if path == '/market/ledger': return self.ledger()
        if path == '/market/history': return self.history()
        key = b.get('key') or b.get('idem')
        if key and key in self.keys: return self.keys[key]
        m = re.fullmatch(r'/(time-requests|wallet/withdrawals|market/orders)/(\d+)/(\w+)', path)
        if m:
            i, act = int(m.group(2)), m.group(3)
            res = {'time-requests': lambda: self.cancel_request(i), 'market/orders': lambda: self.cancel_order(i),
                   'wallet/withdrawals': lambda: self.finish(i, act == 'confirm')}[m.group(1)]()
        else:
            f = {'/borrow': self.borrow, '/repay': self.repay, '/time-requests': self.request, '/wallet/exchange': self.exchange,
                 '/wallet/withdrawals': self.withdraw, '/market/trades': self.trade, '/market/orders': self.place}.get(path)
            if f is None or method != 'POST': raise Err(404, '没有这个接口')
            res = f(b)
        if key: self.keys[key] = res
        return res


class Handler(BaseHTTPRequestHandler):
    F = None

    def log_message(self, *a): pass
    def do_GET(self): self.go('GET')
    def do_POST(self): self.go('POST')

    def send(self, code, body, ctype='application/json; charset=utf-8'):
        if isinstance(body, (dict, list)): body = json.dumps(body, ensure_ascii=False, default=str).encode()
        self.send_response(code); self.send_header('Content-Type', ctype); self.send_header('Content-Length', str(len(body)))
        self.end_headers(); self.wfile.write(body)

    def go(self, method):
        u, F = urlparse(self.path), self.F
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            la = F.S.get('latest_app', {})
            if method == 'GET' and re.fullmatch(r'/kid/[\w-]+\.html', u.path):
                name = u.path[5:-5]
                return self.send(200, ('<!doctype html><meta charset="utf-8"><title>%s</title><h1>%s</h1>'
                                       '<p>家庭服务器的替身（stand-in），这里没有真正的页面。</p>' % (name, name)).encode(), 'text/html; charset=utf-8')
            if method == 'GET' and la.get('url') and u.path == urlparse(la['url']).path:
                f = os.path.join(F.dir, la.get('file') or '')
                if not la.get('file') or not os.path.isfile(f): raise Err(404, '没有安装包文件')
                return self.send(200, open(f, 'rb').read(), 'application/vnd.android.package-archive')
            if not u.path.startswith('/api/device/'): raise Err(404, '没有这个地址')
            ctype = self.headers.get('Content-Type') or ''
            try: b = json.loads(raw) if raw and ctype.startswith('application/json') else {}
            except ValueError: raise Err(400, '请求看不懂')
            tok = (self.headers.get('Authorization') or '').replace('Bearer ', '', 1)
            with F.lock: res = F.route(method, u.path[11:], parse_qs(u.query), b, raw, tok)
            self.send(200, res)
        except Err as e: self.send(e.code, dict(error=e.msg))
        except Exception as e: self.send(500, dict(error='服务器出错：%r' % e))


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the kid-lock family server')
    ap.add_argument('--port', type=int, default=8787)
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--settings', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'family.example.json'))
    a = ap.parse_args()
    with open(a.settings, encoding='utf-8') as f: S = json.load(f)
    Handler.F = Family(S, os.path.dirname(os.path.abspath(a.settings)))
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print('PORT %d' % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
