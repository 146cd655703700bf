#!/usr/bin/env python3
"""Stand-in for the game's server (the real one is not rebuilt here).

It answers every request the app's controllers make (form-encoded POSTs under /spo/users/...,
where '//users/' counts as '/users/'), keeping players, scores, coins, purchases and challenges
in memory, with a small data set of sports, athletes and shop products.

    python3 stubs/server/server_gioco.py [port] [versionCode]

It listens on loopback only (port 18089 by default). The version code it reports is the one
AndroidManifest.xml carries, unless one is given.
"""
import json
import os
import re
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

VITE_GRATIS = 5              # free games, given back ATTESA_VITE after they run out
ATTESA_VITE = 30 * 60 * 1000
SOGLIA_SFIDE_GRATIS = 100    # games played before only bought ones count
MONETE_INIZIALI = 10
PREZZO_AVATAR = 5

# id, Italian name, English name
SPORT = [(1, 'Calcio', 'Football'), (2, 'Tennis', 'Tennis'), (3, 'Pallacanestro', 'Basketball'),
         (4, 'Ciclismo', 'Cycling'), (5, 'Nuoto', 'Swimming'), (6, 'Atletica', 'Athletics')]

# level: (athlete, sport id)
ATLETI = {
    1: [('Lionel Messi', 1), ('Roger Federer', 2), ('Michael Jordan', 3), ('Usain Bolt', 6)],
    2: [('Cristiano Ronaldo', 1), ('Serena Williams', 2), ('Michael Phelps', 5), ('Eddy Merckx', 4)],
    3: [('Diego Maradona', 1), ('Rafael Nadal', 2), ('LeBron James', 3), ('Carl Lewis', 6)],
    4: [('Pelé', 1), ('Novak Djokovic', 2), ('Federica Pellegrini', 5), ('Marco Pantani', 4)],
    5: [('Francesco Totti', 1), ('Kobe Bryant', 3), ('Fausto Coppi', 4), ('Mark Spitz', 5)],
    6: [('Zinedine Zidane', 1), ('Andre Agassi', 2), ('Magic Johnson', 3), ('Jesse Owens', 6)],
    7: [('Paolo Maldini', 1), ('Pete Sampras', 2), ('Gino Bartali', 4), ('Ian Thorpe', 5)],
    8: [('Johan Cruijff', 1), ('Björn Borg', 2), ('Larry Bird', 3), ('Sergej Bubka', 6)],
    9: [('Gianluigi Buffon', 1), ('Martina Navratilova', 2), ('Miguel Indurain', 4), ('Katie Ledecky', 5)],
    10: [('Franz Beckenbauer', 1), ('Rod Laver', 2), ('Bill Russell', 3), ('Pietro Mennea', 6)],
}

# order, code, price, drawable
NEGOZIO = [(1, 'remove_ads', '1,99', 'negozio_pubblicita'), (2, 'compra_05_vite', '1,59', 'negozio_vite'),
           (3, 'compra_10_vite', '2,59', 'negozio_vite'), (4, 'compra_20_vite', '3,99', 'negozio_vite'),
           (5, 'vite_infinite', '9,99', 'negozio_vite'), (6, 'compra_10_monete', '0,99', 'negozio_monete'),
           (7, 'compra_20_monete', '1,79', 'negozio_monete'), (8, 'compra_50_monete', '3,99', 'negozio_monete')]


# The requests, by whether the path names a player
LIBERE = {'get_lista_parametri', 'login', 'login_facebook', 'registrazione', 'get_alternative_sport', 'get_lista_atleti'}
DEL_GIOCATORE = {'get_situazione_utente', 'start_partita', 'salva_partita', 'close_partita', 'update_registration_id',
                 'aggiorna_avatar', 'get_info_utente', 'classifica', 'classifica_sfida', 'crea_sfida', 'salva_sfida',
                 'negozio', 'insert_transazione', 'aggiorna_coins', 'aggiorna_pubblicita'}


def version_code_del_manifest():
    manifest = os.path.join(os.path.dirname(__file__), '..', '..', 'src', 'main', 'AndroidManifest.xml')
    with open(manifest, encoding='utf-8') as f:
        return int(re.search(r'android:versionCode="(\d+)"', f.read()).group(1))


def adesso():
    return int(time.time() * 1000)


class Gioco:
    """The server's whole state; every request runs under its lock."""

    def __init__(self, version_code):
        self.version_code = version_code
        self.utenti = {}
        self.sfide = {}
        self.transazioni = []
        self.lock = threading.Lock()

    # ---- players ----

    def nuovo_utente(self, username, password='', email='', facebook_id='', connesso=0, locale='en'):
        uid = len(self.utenti) + 1
        self.utenti[uid] = dict(id=uid, username=username, password=password, email=email, facebookId=facebook_id,
                                connesso=connesso, avatar=1, coins=MONETE_INIZIALI, sfideComprate=0, sfidetodo=VITE_GRATIS,
                                viteinfinite=0, giocate=0, max=0, livellomax=0, pubblicita=0, sospeso=0,
                                livellosospeso=1, scoresospeso=0, difficoltasospesa=1, registrationId='',
                                locale=locale, lastSfida=None, nextSfida=None, vinte=0)
        return self.utenti[uid]

    def ridai_vite(self, u):
        if u['sfidetodo'] == 0 and u['nextSfida'] is not None and adesso() >= u['nextSfida']:
            u['sfidetodo'], u['nextSfida'] = VITE_GRATIS, None

    def consuma_partita(self, u):
        self.ridai_vite(u)
        u['giocate'] += 1
        u['lastSfida'] = adesso()
        if u['viteinfinite']:
            return
        if u['sfidetodo'] > 0:
            u['sfidetodo'] -= 1
            if u['sfidetodo'] == 0:
                u['nextSfida'] = adesso() + ATTESA_VITE
        elif u['sfideComprate'] > 0:
            u['sfideComprate'] -= 1

    def accedi(self, u, registration_id):
        if not u:
            return {'errorCode': '001', 'errorMessage': 'wrong username or password'}
        self.ridai_vite(u)
        if registration_id:
            u['registrationId'] = registration_id
        risposta = {k: v for k, v in u.items() if k not in ('password', 'vinte', 'viteinfinite', 'giocate')}
        risposta['errorCode'] = '000'
        return risposta

    def per_username(self, username):
        return next((u for u in self.utenti.values() if u['username'].lower() == username.lower()), None)

    # ---- requests not tied to a player ----

    def get_lista_parametri(self, p):
        return [{'nome': 'versionCode', 'valore': str(self.version_code)}]

    def login(self, p):
        u = self.per_username(p.get('username', ''))
        return self.accedi(u if u and u['password'] == p.get('password') else None, p.get('registration_id'))

    def login_facebook(self, p):
        fb = p.get('facebookId', '')
        if not fb:
            return {'errorCode': '001', 'errorMessage': 'no Facebook id'}
        u = next((u for u in self.utenti.values() if u['facebookId'] == fb), None)
        if u is None:
            u = self.nuovo_utente('fb' + fb, facebook_id=fb, connesso=1)
        return self.accedi(u, p.get('registration_id'))

    def registrazione(self, p):
        if self.per_username(p['username']):
            return {'errorCode': '002'}
        if any(u['email'].lower() == p['email'].lower() for u in self.utenti.values()):
            return {'errorCode': '005'}
        u = self.nuovo_utente(p['username'], p['password'], p['email'], p.get('facebookId', ''),
                              int(p.get('connesso') or 0), p.get('locale') or 'en')
        return {'errorCode': '000', 'id': u['id'], 'username': u['username']}

    def get_alternative_sport(self, p):
        lingua = {'it': 1, 'en': 2}.get(p.get('lingua'))
        if lingua is None:
            return []
        return [{'id': s[0], 'nome': s[lingua], 'lingua': p['lingua']} for s in SPORT if s[0] != int(p.get('id') or 0)]

    def get_lista_atleti(self, p):
        livello = int(p['livello'])
        lingua = 1 if p.get('lingua') == 'it' else 2
        nomi = {s[0]: s[lingua] for s in SPORT}
        return [{'id': livello * 100 + i, 'nome': nome, 'idsport': sport, 'sport': nomi[sport], 'livello': livello}
                for i, (nome, sport) in enumerate(ATLETI.get(livello, []))]

    # ---- a player's requests: /users/<id>/<name>.do ----

    def get_situazione_utente(self, u, p):
        self.ridai_vite(u)
        chiavi = ('sfideComprate', 'sfidetodo', 'lastSfida', 'nextSfida', 'facebookId', 'coins', 'pubblicita',
                  'viteinfinite', 'max', 'livellomax', 'giocate')
        return dict({k: u[k] for k in chiavi}, sogliasfidegratis=SOGLIA_SFIDE_GRATIS)

    def start_partita(self, u, p):
        self.consuma_partita(u)
        return True

    def salva_partita(self, u, p):
        u.update(sospeso=1, livellosospeso=int(p['livelloSospeso']), scoresospeso=int(p['scoreSospeso']),
                 difficoltasospesa=int(p['difficoltaSospesa']), coins=int(p['coins']))
        return True

    def close_partita(self, u, p):
        u.update(max=max(u['max'], int(p['max'])), livellomax=max(u['livellomax'], int(p['livelloMax'])),
                 coins=int(p['coins']), sospeso=0, livellosospeso=1, scoresospeso=0, difficoltasospesa=1)
        return u['max']

    def update_registration_id(self, u, p):
        u['registrationId'] = p.get('registration_id', '')
        return {'codiceRisposta': '000'}

    def aggiorna_avatar(self, u, p):
        """A new avatar costs PREZZO_AVATAR coins."""
        if u['coins'] < PREZZO_AVATAR:
            return {'codice': '001'}
        u['avatar'], u['coins'] = int(p['avatar']), u['coins'] - PREZZO_AVATAR
        return {'codice': '000'}

    def get_info_utente(self, u, p):
        return {'username': u['username'], 'email': u['email'], 'avatar': u['avatar'], 'max': u['max'],
                'livelloMax': u['livellomax'], 'coins': u['coins']}

    def classifica(self, u, p, chiave='max'):
        ordinati = sorted(self.utenti.values(), key=lambda x: (-x[chiave], x['id']))
        inizio, quanti = int(p.get('position') or 0), int(p.get('size') or 20)
        return [{'posizione': inizio + i + 1, 'id': x['id'], 'username': x['username'], 'max': x[chiave],
                 'avatar': x['avatar'], 'facebookId': x['facebookId'], 'connesso': x['connesso']}
                for i, x in enumerate(ordinati[inizio:inizio + quanti])]

    def classifica_sfida(self, u, p):
        return self.classifica(u, p, 'vinte')

    def crea_sfida(self, u, p):
        """Joins the oldest challenge another player opened and played at that level, or opens one."""
        livello = int(p['livello'])
        aperte = [s for s in self.sfide.values() if s['livello'] == livello and s['idsfidato'] is None
                  and s['sfidanteGiocata'] == 'S' and s['idsfidante'] != u['id']]
        if aperte:
            s = aperte[0]
            s['idsfidato'] = u['id']
        else:
            sid = len(self.sfide) + 1
            s = self.sfide[sid] = dict(id=sid, livello=livello, idsfidante=u['id'], idsfidato=None,
                                       punteggioSfidante=0, punteggioSfidato=0, sfidanteGiocata='N',
                                       sfidatoGiocata='N', stato='A', vincitore=0,
                                       dataInserimento=time.strftime('%Y-%m-%d'), dataChiusura=None)
        self.consuma_partita(u)
        return self.descrivi_sfida(s)

    def salva_sfida(self, u, p):
        s = self.sfide[int(p['codiceSfida'])]
        ruolo = 'Sfidante' if s['idsfidante'] == u['id'] else 'Sfidato'
        s['punteggio' + ruolo] = int(p['punteggio'])
        s[ruolo.lower() + 'Giocata'] = 'S'
        u['coins'] = int(p['coins'])
        if s['sfidanteGiocata'] == s['sfidatoGiocata'] == 'S':
            s['stato'], s['dataChiusura'] = 'C', time.strftime('%Y-%m-%d')
            if s['punteggioSfidante'] != s['punteggioSfidato']:
                vince = 'idsfidante' if s['punteggioSfidante'] > s['punteggioSfidato'] else 'idsfidato'
                s['vincitore'] = s[vince]
                self.utenti[s[vince]]['vinte'] += 1
        return self.descrivi_sfida(s)

    def descrivi_sfida(self, s):
        sfidante = self.utenti[s['idsfidante']]
        sfidato = self.utenti.get(s['idsfidato'], {})
        d = {k: v for k, v in s.items() if k != 'livello'}
        d.update(sfidante=sfidante['username'], fbsfidante=sfidante['facebookId'], avatar=sfidante['avatar'],
                 connesso=sfidante['connesso'], sfidato=sfidato.get('username'), fbsfidato=sfidato.get('facebookId'),
                 avatarAvversario=sfidato.get('avatar', 0), avversarioConnesso=sfidato.get('connesso', 0))
        return d

    def negozio(self, u, p):
        return [{'ordinamento': o, 'codice': c, 'prezzo': prezzo, 'sfondo': sfondo} for o, c, prezzo, sfondo in NEGOZIO]

    def insert_transazione(self, u, p):
        tipo, valore = int(p['tipo']), int(p['valore'])
        self.transazioni.append(dict(utente=u['id'], importo=float(p['importo']), token=p.get('token', ''),
                                     tipo=tipo, valore=valore))
        if tipo == 1:
            u['pubblicita'] = valore
        elif tipo == 2:
            u['viteinfinite'] = valore
        elif tipo == 3:
            u['sfideComprate'] += valore
        elif tipo == 4:
            u['coins'] += valore
        return True

    def aggiorna_coins(self, u, p):
        u['coins'] += int(p['coins'])
        return True

    def aggiorna_pubblicita(self, u, p):
        u['pubblicita'] = int(p['pubblicita'])
        return True

    # ---- dispatch ----

    def rispondi(self, percorso, p):
        m = re.fullmatch(r'/spo/users/(?:(\d+)/)?(\w+)\.do', re.sub('/+', '/', percorso))
        if not m:
            return None
        uid, nome = m.group(1), m.group(2)
        if nome not in (LIBERE if uid is None else DEL_GIOCATORE):
            return None
        metodo = getattr(self, nome)
        with self.lock:
            if uid is None:
                return metodo(p)
            u = self.utenti.get(int(uid))
            return None if u is None else metodo(u, p)


class Gestore(BaseHTTPRequestHandler):
    gioco = None

    def do_POST(self):
        corpo = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        self.esegui(self.path.split('?')[0], corpo)

    def do_GET(self):
        percorso, _, query = self.path.partition('?')
        self.esegui(percorso, query)

    def esegui(self, percorso, form):
        p = {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()}
        try:
            risposta = self.gioco.rispondi(percorso, p)
        except (KeyError, ValueError) as e:
            self.send_error(400, 'bad request: %s' % e)
            return
        if risposta is None:
            self.send_error(404)
            return
        testo = json.dumps(risposta).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(testo)))
        self.end_headers()
        self.wfile.write(testo)

    def log_message(self, formato, *args):
        pass


def main():
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 18089
    version_code = int(sys.argv[2]) if len(sys.argv) > 2 else version_code_del_manifest()
    Gestore.gioco = Gioco(version_code)
    server = ThreadingHTTPServer(('127.0.0.1', porta), Gestore)
    print('game-server stand-in on http://127.0.0.1:%d/spo/ (versionCode %d)' % (porta, version_code), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
