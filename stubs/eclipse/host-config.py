#!/usr/bin/env python3
# Stand-in host (stubs/eclipse): writes the Equinox launch configuration of Debian's Eclipse 4.26 workbench
# (org.eclipse.ui.ide.workbench) with the project's and the stand-ins' bundles, and the TeamForge site the
# desktop stand-in shows (com.galroto.ee instance preferences of the workspace).
#   host-config.py --conf DIR --workspace DIR [--bundles DIR] [--bundle PATH]... [--site NAME URL USER PASSWORD]
import argparse, glob, os, re, sys, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
PLUGINS = '/usr/lib/eclipse/plugins'
START = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
         'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}


def symbolic_name(path):
    try:
        if os.path.isdir(path):
            with open(os.path.join(path, 'META-INF', 'MANIFEST.MF'), encoding='utf-8') as f:
                text = f.read()
        else:
            with zipfile.ZipFile(path) as z:
                text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
    except (OSError, KeyError, zipfile.BadZipFile):
        return None
    m = re.search(r'^Bundle-SymbolicName:\s*([^;\s]+)', re.sub(r'\r?\n ', '', text), re.M)
    return m.group(1) if m else None


def swt_copy(conf):
    """Debian's SWT 4.26 bundle says Bundle-Version 3.114.100, below what jface.text asks for: a copy
    that says 3.121.0, the version of SWT 4.26."""
    target = os.path.join(conf, 'org.eclipse.swt.jar')
    with zipfile.ZipFile('/usr/share/java/org.eclipse.swt.jar') as zin, \
            zipfile.ZipFile(target, 'w', zipfile.ZIP_DEFLATED) as zout:
        for item in zin.infolist():
            data = zin.read(item.filename)
            if item.filename == 'META-INF/MANIFEST.MF':
                data = re.sub(rb'Bundle-Version: [^\r\n]*', b'Bundle-Version: 3.121.0', data)
            zout.writestr(item, data)
    return target


def escape(value):
    return re.sub(r'([:=\\])', r'\\\1', value)


def write_site(workspace, name, url, user, password):
    settings = os.path.join(workspace, '.metadata', '.plugins', 'org.eclipse.core.runtime', '.settings')
    os.makedirs(settings, exist_ok=True)
    path = os.path.join(settings, 'com.galroto.ee.prefs')
    lines = open(path, encoding='iso-8859-1').read().splitlines() if os.path.exists(path) else []
    prefix = 'sites/' + escape(name) + '/'
    keep = [l for l in lines if not re.match(re.escape(prefix) + r'(url|user|password)=', l)
            and not l.startswith('eclipse.preferences.version=')]
    with open(path, 'w', encoding='iso-8859-1') as f:
        f.write('eclipse.preferences.version=1\n')
        for key, value in (('url', url), ('user', user), ('password', password)):
            f.write(prefix + key + '=' + escape(value) + '\n')
        for l in keep:
            f.write(l + '\n')


def main():
    p = argparse.ArgumentParser()
    p.add_argument('--conf', required=True)
    p.add_argument('--workspace', required=True)
    p.add_argument('--bundles', default=os.path.join(HERE, 'target', 'bundles'))
    p.add_argument('--bundle', action='append', default=[])
    p.add_argument('--site', nargs=4, metavar=('NAME', 'URL', 'USER', 'PASSWORD'))
    a = p.parse_args()
    os.makedirs(a.conf, exist_ok=True)
    locations = [j for j in sorted(glob.glob(PLUGINS + '/*.jar'))
                 if not re.search(r'/org\.eclipse\.(osgi|equinox\.launcher)_', j)]
    locations.append(swt_copy(a.conf))
    for line in open(os.path.join(HERE, 'host-bundles.txt')):
        kind, _, name = line.strip().partition(' ')
        if kind == 'debian':
            locations.append(os.path.join('/usr/share/java', name))
    locations += sorted(glob.glob(os.path.join(a.bundles, '*.jar'))) + [os.path.abspath(b) for b in a.bundle]
    entries, seen = [], set()
    for location in locations:
        name = symbolic_name(location)
        if name is None:
            sys.exit('not a bundle: ' + location)
        if name in seen:
            continue
        seen.add(name)
        entries.append('reference:file:' + location + START.get(name, ''))
    framework = glob.glob(PLUGINS + '/org.eclipse.osgi_*.jar')[0]
    with open(os.path.join(a.conf, 'config.ini'), 'w') as f:
        f.write('osgi.bundles=' + ',\\\n  '.join(entries) + '\n')
        f.write('osgi.bundles.defaultStartLevel=4\n')
        f.write('osgi.framework=file:' + framework + '\n')
        f.write('osgi.install.area=file:/usr/lib/eclipse/\n')
        f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
    with open(os.path.join(a.conf, 'plugin_customization.ini'), 'w') as f:
        f.write('org.eclipse.ui/defaultPerspectiveId=com.galroto.desktop.perspective\n')
        f.write('org.eclipse.ui.ide/SHOW_WORKSPACE_SELECTION_DIALOG=false\n')
        # the desktop product's "strike out closed artifacts" setting, which nothing here sets
        f.write('com.galroto.ee/pref_strikeout_closed_artifacts=true\n')
    if a.site:
        write_site(a.workspace, *a.site)


if __name__ == '__main__':
    main()
