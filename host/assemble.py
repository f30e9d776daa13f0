#!/usr/bin/env python3
"""Assembles an Eclipse install from Maven Central jars (host/run calls it).

assemble.py DEPS_DIR INSTALL_DIR [BUNDLE_JAR ...]

Every jar of DEPS_DIR that is an OSGi bundle goes to INSTALL_DIR/plugins/<bsn>_<version>.jar
(jars without Bundle-SymbolicName are skipped), with two fixes the set needs: Batik's jars, which
are not bundles, become one bundle org.apache.batik.css exporting every package (with the CSS
SAC API of xml-apis-ext as version 1.3.0, which the e4 CSS bundles import), and
commons-jxpath gets DynamicImport-Package: * in place of its mandatory imports. The extra
BUNDLE_JARs (the ADT stand-in, the project's workbench bundle, a test bundle) are added as they
are. configuration/config.ini lists every bundle but the framework (host/run starts p2's
publisher and director with it); host.product, the product org.eclipse.platform.ide made of every
bundle with the same start levels (and p2's simple configurator first), is what they publish and
install."""
import io, os, re, shutil, sys, zipfile

BATIK = ('batik-css', 'batik-util', 'batik-constants', 'batik-i18n', 'batik-shared-resources',
         'xmlgraphics-commons', 'xml-apis-ext')
WORKBENCH, FEATURE = 'com.crashlytics.tools.eclipse.workbench', 'com.crashlytics.tools.eclipse'
STARTS = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
          'org.eclipse.equinox.event': '@2:start', 'org.eclipse.core.runtime': '@start'}


def manifest(text):
    headers, key = {}, None
    for line in text.replace('\r', '').split('\n'):
        if line.startswith(' ') and key:
            headers[key] += line[1:]
        elif ':' in line:
            key, value = line.split(':', 1)
            headers[key] = value.strip()
    return headers


def write_manifest(headers):
    out = []
    for k, v in headers.items():
        line = f'{k}: {v}'
        out.append(line[:70])
        out += [' ' + line[i:i + 69] for i in range(70, len(line), 69)]
    return ('\r\n'.join(out) + '\r\n\r\n').encode()


def rewrite(src, dst, headers, extra_entries=()):
    with zipfile.ZipFile(dst, 'w', zipfile.ZIP_DEFLATED) as out:
        out.writestr('META-INF/MANIFEST.MF', write_manifest(headers))
        seen = {'META-INF/MANIFEST.MF'}
        for path in ([src] if src else []) + list(extra_entries):
            with zipfile.ZipFile(path) as z:
                for e in z.infolist():
                    if e.filename in seen or re.match(r'META-INF/.*\.(SF|RSA|DSA)$', e.filename):
                        continue
                    seen.add(e.filename)
                    out.writestr(e, z.read(e.filename))


def main():
    deps, install, extra = sys.argv[1], sys.argv[2], sys.argv[3:]
    plugins = os.path.join(install, 'plugins')
    shutil.rmtree(install, ignore_errors=True)
    os.makedirs(plugins)
    os.makedirs(os.path.join(install, 'configuration'))
    batik, names = [], []
    for jar in sorted(os.listdir(deps)) + extra:
        path = jar if os.path.isabs(jar) or jar in extra else os.path.join(deps, jar)
        if os.path.basename(jar).startswith(BATIK):
            batik.append(path)
            continue
        with zipfile.ZipFile(path) as z:
            try:
                h = manifest(z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace'))
            except KeyError:
                continue
        bsn = h.get('Bundle-SymbolicName', '').split(';')[0].strip()
        if not bsn:
            continue
        name = f"{bsn}_{h.get('Bundle-Version', '0.0.0')}.jar"
        if bsn == 'org.apache.commons.jxpath':
            h.pop('Import-Package', None)
            h['DynamicImport-Package'] = '*'
            rewrite(path, os.path.join(plugins, name), h)
        else:
            shutil.copy(path, os.path.join(plugins, name))
        names.append((bsn, name))
    packages = set()
    for path in batik:
        with zipfile.ZipFile(path) as z:
            packages |= {os.path.dirname(n).replace('/', '.') for n in z.namelist()
                         if n.endswith('.class')}
    version = re.search(r'batik-css-([\d.]+)\.jar', ' '.join(batik)).group(1)
    name = f'org.apache.batik.css_{version}.jar'
    rewrite(None, os.path.join(plugins, name), {
        'Manifest-Version': '1.0', 'Bundle-ManifestVersion': '2',
        'Bundle-SymbolicName': 'org.apache.batik.css', 'Bundle-Version': version,
        'Export-Package': ','.join(p + (';version="1.3.0"' if p.startswith('org.w3c.css.sac') else '')
                                   for p in sorted(packages))},
        batik)
    names.append(('org.apache.batik.css', name))
    # the project's workbench bundle comes in as its feature, at the bundle's version, as in a real
    # install: update.configurator lists the installed features to the plug-in, which reads its
    # version from there
    for bsn, name in names:
        if bsn == WORKBENCH:
            version = name[len(bsn) + 1:-4]
            folder = os.path.join(install, 'features', f'{FEATURE}_{version}')
            os.makedirs(folder)
            with open(os.path.join(folder, 'feature.xml'), 'w') as f:
                f.write(f'<?xml version="1.0" encoding="UTF-8"?>\n<feature id="{FEATURE}" '
                        f'label="{FEATURE}" version="{version}" plugin="{bsn}">\n'
                        f' <plugin id="{bsn}" version="{version}" unpack="false"/>\n</feature>\n')
    bundles = ','.join(f'reference:file:{n}{STARTS.get(b, "")}' for b, n in names
                       if b != 'org.eclipse.osgi')
    with open(os.path.join(install, 'configuration', 'config.ini'), 'w') as f:
        f.write(f'osgi.bundles={bundles}\nosgi.bundles.defaultStartLevel=4\n'
                'eclipse.application=org.eclipse.ui.ide.workbench\n'
                'osgi.configuration.cascaded=false\n')
    starts = dict(STARTS, **{'org.eclipse.equinox.simpleconfigurator': '@1:start'})
    with open(os.path.join(install, 'host.product'), 'w') as f:
        f.write('<?xml version="1.0" encoding="UTF-8"?>\n<?pde version="3.5"?>\n'
                '<product uid="org.eclipse.platform.ide" id="org.eclipse.platform.ide" '
                'application="org.eclipse.ui.ide.workbench" version="4.30.0" useFeatures="false" '
                'includeLaunchers="false">\n <plugins>\n'
                + ''.join(f'  <plugin id="{b}" version="{n[len(b) + 1:-4]}"/>\n' for b, n in names
                          if b != WORKBENCH)
                + ' </plugins>\n <configurations>\n'
                + ''.join(f'  <plugin id="{b}" autoStart="true" startLevel="{v[1:-6] or 0}"/>\n'
                          for b, v in starts.items())
                + '  <property name="osgi.bundles.defaultStartLevel" value="4"/>\n'
                ' </configurations>\n</product>\n')


if __name__ == '__main__':
    main()
