// Android support for a plain Maven build, run by gmavenplus in the validate phase.
//  1. Resolves the dependencies of the inactive profile "android-deps" the way Gradle would
//     (highest version wins, same-group alignment, AAR-aware), extracts the AARs and puts
//     their classes.jar / libs/*.jar on Maven's compile and test class paths.
//  2. Links app + AAR resources with Debian's aapt2 against framework-res.apk (API 29) plus a
//     small generated "android" package for newer framework symbols (e.g. attr/lStar),
//     writes R classes for the app and every AAR package, and Robolectric's test_config.properties.
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.*
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def sys = session.container.lookup(org.eclipse.aether.RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def props = project.properties
def newer = { a, b -> new ComparableVersion(a) > new ComparableVersion(b) }
def clean = { String v -> v ==~ /[\[(].*/ ? v.replaceAll(/[\[\]()]/, '').split(',')[0].trim() : v }
def fetch = { coords -> sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(coords), repos, null)).artifact.file }
def key = { g, a -> "$g:$a".toString() }
def build = new File(project.build.directory, 'android')
def t0 = System.currentTimeMillis(); def lap = { String what -> log.debug("android-deps: $what at ${System.currentTimeMillis() - t0} ms") }

// ---- 1. dependency graph, Gradle style -------------------------------------------------
def forced = project.dependencyManagement?.dependencies?.collectEntries { [key(it.groupId, it.artifactId), it.version] } ?: [:]
def declared = project.model.profiles.find { it.id == 'android-deps' }.dependencies
def version = [:], floor = [:], aar = [] as Set, edges = [:], excl = [:], packaging = [:]
def queue = new ArrayDeque()
def want = { String ga, String v, Set ex ->
  v = forced[ga] ?: [clean(v), floor[ga]].findAll().max { new ComparableVersion(it) }
  if (!version[ga] || newer(v, version[ga])) { version[ga] = v; excl[ga] = ex; queue << ga }
}
def excluded = { Set ex, String ga -> ex.any { e -> def (g, a) = e.split(':'); (g == '*' || ga.startsWith(g + ':')) && (a == '*' || ga.endsWith(':' + a)) } }
declared.each { d -> def ga = key(d.groupId, d.artifactId); if (d.type == 'aar') aar << ga; want(ga, d.version, d.exclusions.collect { key(it.groupId, it.artifactId) } as Set) }
while (queue) {
  def ga = queue.poll(), v = version[ga], g = ga.split(':')[0]
  def desc
  try { desc = sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact("$ga:pom:$v"), repos, null)) }
  catch (e) { log.warn("no POM for $ga:$v"); edges[ga] = []; continue }
  packaging[ga] = (fetch("$ga:pom:$v").text =~ /<packaging>\s*(\w+)/).with { it.find() ? it.group(1) : 'jar' }
  desc.managedDependencies.each { m ->   // androidx publishes its same-group version alignment as dependencyManagement
    def k = key(m.artifact.groupId, m.artifact.artifactId), mv = clean(m.artifact.version)
    if (m.artifact.groupId != g || (floor[k] && !newer(mv, floor[k]))) return
    floor[k] = mv
    if (version[k]) want(k, mv, excl[k])
  }
  edges[ga] = []
  desc.dependencies.findAll { it.scope in ['compile', 'runtime'] && !it.optional }.each { d ->
    def a = d.artifact, k = key(a.groupId, a.artifactId)
    if (excluded(excl[ga], k)) return
    if (a.extension == 'aar') aar << k
    edges[ga] << k
    want(k, a.version, excl[ga] + (d.exclusions.collect { key(it.groupId, it.artifactId) } as Set))
  }
}
def reach = { from -> def seen = [] as LinkedHashSet, todo = new ArrayDeque(from); while (todo) { def x = todo.poll(); if (seen.add(x)) todo.addAll(edges[x] ?: []) }; seen }
def mainSet = reach(declared.findAll { it.scope != 'test' }.collect { key(it.groupId, it.artifactId) })
def all = reach(declared.collect { key(it.groupId, it.artifactId) })

lap('graph')
// ---- 2. fetch, extract AARs, put jars on the class path --------------------------------
def handler = new DefaultArtifactHandler('jar'); handler.addedToClasspath = true
def added = [] as LinkedHashSet, aars = []
def addJar = { String ga, String classifier, File f, String scope = null ->
  def (g, a) = ga.split(':')
  def art = new org.apache.maven.artifact.DefaultArtifact(g, a, version[ga] ?: '0', scope ?: (mainSet.contains(ga) ? 'compile' : 'test'), 'jar', classifier, handler)
  art.file = f; art.resolved = true; added << art
}
all.each { ga ->
  def v = version[ga], isAar = aar.contains(ga) || packaging[ga] == 'aar'
  if (packaging[ga] == 'pom' && !isAar) return
  def file = fetch(isAar ? "$ga:aar:$v" : "$ga:jar:$v")
  if (!isAar) { addJar(ga, null, file); return }
  def dir = new File(build, "aar/${ga.replace(':', '/')}/$v")
  if (!dir.exists()) new ZipFile(file).withCloseable { z ->
    z.entries().findAll { !it.directory && it.name ==~ /(classes\.jar|libs\/.*\.jar|AndroidManifest\.xml|R\.txt|res\/.*|assets\/.*)/ }.each { e ->
      def t = new File(dir, e.name); t.parentFile.mkdirs(); t.bytes = z.getInputStream(e).bytes
    }
  }
  if (new File(dir, 'classes.jar').exists()) addJar(ga, null, new File(dir, 'classes.jar'))
  new File(dir, 'libs').listFiles()?.each { addJar(ga, it.name - '.jar', it) }
  aars << dir
}

lap('extract')
// ---- 3. resources: aapt2 compile + link, R classes, Robolectric config -------------------
def run = { List cmd -> def p = cmd*.toString().execute(); def err = new StringBuffer(); p.consumeProcessOutput(err, err); [p.waitFor(), err.toString()] }
def aapt2 = props['android.aapt2'] ?: 'aapt2'
def frameworkRes = props['android.frameworkRes'] ?: '/usr/share/android-framework-res/framework-res.apk'
def namespace = props['android.namespace']
// Minimal manifest merge (what AGP's merger does for the cases that matter under Robolectric): library
// <uses-permission>s and <application> children (providers, services with Firebase's ComponentDiscoveryService
// meta-data, ...) are added to the app's manifest; same-named elements get their children unioned;
// tools:node="remove" in the app manifest drops a library element.
def A = 'http://schemas.android.com/apk/res/android', T = 'http://schemas.android.com/tools'
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def parse = { String xml -> dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.replace('${applicationId}', namespace).bytes)) }
def kids = { el -> el == null ? [] : (0..<el.childNodes.length).collect { el.childNodes.item(it) }.findAll { it.nodeType == 1 } }
def nameOf = { el, String pkg -> def n = el.getAttributeNS(A, 'name')
  el.tagName in ['activity', 'activity-alias', 'service', 'receiver', 'provider'] && n.startsWith('.') ? pkg + n : n }
def doc = parse(new File(project.basedir, 'src/main/AndroidManifest.xml').text)
def top = doc.documentElement
if (!top.getAttribute('package')) top.setAttribute('package', namespace)
def app = kids(top).find { it.tagName == 'application' }
def removed = kids(app).findAll { it.getAttributeNS(T, 'node') == 'remove' }.each { app.removeChild(it) }.collect { nameOf(it, namespace) } as Set
aars.collect { new File(it, 'AndroidManifest.xml') }.findAll { it.exists() }.each { f ->
  def lib = parse(f.text).documentElement, pkg = lib.getAttribute('package')
  kids(lib).findAll { it.tagName in ['uses-permission', 'permission'] }.each { p ->
    if (!kids(top).any { it.tagName == p.tagName && it.getAttributeNS(A, 'name') == p.getAttributeNS(A, 'name') })
      top.insertBefore(doc.importNode(p, true), app)
  }
  kids(kids(lib).find { it.tagName == 'application' }).each { c ->
    def n = nameOf(c, pkg); if (n in removed) return
    def same = kids(app).find { it.tagName == c.tagName && nameOf(it, namespace) == n }
    if (!same) { def copy = doc.importNode(c, true); copy.setAttributeNS(A, 'android:name', n); app.appendChild(copy); return }
    kids(c).findAll { cc -> !kids(same).any { it.tagName == cc.tagName && it.getAttributeNS(A, 'name') == cc.getAttributeNS(A, 'name') } }
           .each { same.appendChild(doc.importNode(it, true)) }
  }
}
if (!kids(top).any { it.tagName == 'uses-sdk' }) {
  def sdk = doc.createElement('uses-sdk')
  sdk.setAttributeNS(A, 'android:minSdkVersion', props['android.minSdk']); sdk.setAttributeNS(A, 'android:targetSdkVersion', props['android.targetSdk'])
  top.insertBefore(sdk, top.firstChild)
}
def strip; strip = { el -> (0..<el.attributes.length).collect { el.attributes.item(it) }.findAll { it.namespaceURI == T }.each { el.removeAttributeNode(it) }
                          kids(el).each { strip(it) } }
strip(top)
def manifest = new File(build, 'AndroidManifest.xml'); manifest.parentFile.mkdirs()
javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(manifest))

def flat = new File(build, 'flat'); flat.mkdirs()
def overlays = []
(aars.collect { new File(it, 'res') } + [new File(project.basedir, 'src/main/res')]).findAll { it.directory }.eachWithIndex { res, i ->
  def out = res.path.startsWith(build.path + '/aar/') ? new File(res.parentFile, 'res.flata') : new File(flat, "${i}.flata")
  if (out.parentFile != flat && out.exists()) { overlays += ['-R', out]; return }   // AAR contents never change
  def (rc, err) = run([aapt2, 'compile', '--dir', res, '-o', out])
  if (rc != 0) throw new IllegalStateException("aapt2 compile $res failed:\n$err")
  overlays += ['-R', out]                       // later overlays win: the app's own res/ comes last
}
lap('aapt2 compile')
def assets = (aars.collect { new File(it, 'assets') } + [new File(project.basedir, 'src/main/assets')]).findAll { it.directory }
def apk = new File(build, 'resources.ap_'), rTxt = new File(build, 'R.txt'), extra = new File(build, 'android-extra.apk')
def link = { List includes ->
  run([aapt2, 'link', '-o', apk, '--manifest', manifest, '-I', frameworkRes] + includes + ['--output-text-symbols', rTxt,
       '--auto-add-overlay'] + assets.collectMany { ['-A', it] } + overlays)
}
// Framework symbols newer than framework-res.apk (API 29), e.g. attr/lStar (API 31), are declared in a tiny extra
// "android" package with their real ids, read from android-all's android.R; kept between builds in missing.txt.
def extraDir = new File(build, 'android-extra'), missingFile = new File(extraDir, 'missing.txt')
def missing = missingFile.exists() ? missingFile.readLines()*.split('/').collect { it as List } : []
def (rc, err) = link(missing ? ['-I', extra] : [])
while (rc != 0) {
  def found = ((err =~ /resource android:(\w+)\/([\w.]+) (?:not found|is private)/).collect { [it[1], it[2]] } +
               (err =~ /style attribute 'android:attr\/(\w+)' not found/).collect { ['attr', it[1]] }) - missing
  if (!found) throw new IllegalStateException("aapt2 link failed:\n$err")
  missing = (missing + found).unique()
  def androidAll = project.resolvedArtifacts.find { it.artifactId == 'android-all' }.file
  def loader = new URLClassLoader([androidAll.toURI().toURL()] as URL[], (ClassLoader) null)
  def values = missing.collect { t, n ->
    def id = Integer.toHexString(loader.loadClass("android.R\$$t").getField(n.replace('.', '_')).getInt(null))
    log.info("android-deps: android:$t/$n is not in framework-res.apk, declared with id 0x$id")
    (t == 'attr' ? "<attr name=\"$n\"/>" : t == 'style' ? "<style name=\"$n\"/>" : "<item type=\"$t\" name=\"$n\" format=\"reference\">@null</item>") +
      "<public type=\"$t\" name=\"$n\" id=\"0x$id\"/>"
  }
  new File(extraDir, 'res/values').mkdirs()
  new File(extraDir, 'res/values/values.xml').text = "<resources>${values.join('\n')}</resources>"
  new File(extraDir, 'AndroidManifest.xml').text = '<manifest package="android"/>'
  for (cmd in [[aapt2, 'compile', '--dir', new File(extraDir, 'res'), '-o', new File(extraDir, 'res.flata')],
               [aapt2, 'link', '--manifest', new File(extraDir, 'AndroidManifest.xml'), '-o', extra, new File(extraDir, 'res.flata')]]) {
    (rc, err) = run(cmd); if (rc != 0) throw new IllegalStateException("aapt2 failed: $cmd\n$err")
  }
  missingFile.text = missing.collect { it.join('/') }.join('\n')
  (rc, err) = link(['-I', extra])
}

lap('aapt2 link')
// R classes: the app's with every symbol, each AAR's with the symbols of its own R.txt, all with the final ids.
def symbols = rTxt.readLines().collectEntries { l -> def f = l.split(' ', 4); ["${f[1]} ${f[2]}".toString(), f] }
def packages = [(namespace): symbols.keySet()]
aars.each { dir ->
  def r = new File(dir, 'R.txt'); if (!r.exists() || !r.size()) return
  def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
  (packages[pkg] = packages[pkg] ?: [] as Set).addAll(r.readLines()*.split(' ').collect { "${it[1]} ${it[2]}".toString() })
}
def rSrc = new File(build, 'r-src'), rClasses = new File(build, 'r-classes')
def changed = false
def sources = packages.collect { pkg, keys ->
  def byType = keys.findAll { symbols[it] }.collect { symbols[it] }.groupBy { it[1] }
  def src = new File(rSrc, pkg.replace('.', '/') + '/R.java'); src.parentFile.mkdirs()
  def java = "package $pkg;\npublic final class R {\n" + byType.collect { type, fields ->
    "  public static final class $type {\n" + fields.collect { f ->
      f[0] == 'int[]' ? "    public static final int[] ${f[2]} = ${f[3]};\n" : "    public static final int ${f[2]} = ${f[3]};\n"
    }.join() + "  }\n" }.join() + "}\n"
  if (!src.exists() || src.text != java) { src.text = java; changed = true }
  src
}
if (changed || !rClasses.exists()) {         // unchanged R classes keep Kotlin's incremental compilation valid
  rClasses.deleteDir(); rClasses.mkdirs()
  if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null, *(['-nowarn', '-d', rClasses.path] + sources*.path)) != 0)
    throw new IllegalStateException('javac of R classes failed')
}
addJar(key(project.groupId, 'R'), null, rClasses, 'compile')

lap('R classes')
['src/main/kotlin'].each { if (new File(project.basedir, it).directory) project.addCompileSourceRoot(new File(project.basedir, it).path) }
['src/test/kotlin', 'stubs', 'start'].each { if (new File(project.basedir, it).directory) project.addTestCompileSourceRoot(new File(project.basedir, it).path) }
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=$namespace\n"
project.resolvedArtifacts = (project.resolvedArtifacts ?: []) + added
log.info("android-deps: ${all.size()} modules, ${aars.size()} AARs, ${added.size()} class path entries, R for ${packages.size()} packages, ${System.currentTimeMillis() - t0} ms")
