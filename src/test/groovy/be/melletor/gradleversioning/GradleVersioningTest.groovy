/*
 * Tests the versioning plugin end to end: each test prepares or omits version.properties in a
 * temporary folder, runs gradle through the gradle helper, then checks the file via fileVersion
 * and the captured console output. The helper rewrites the build scripts on every run and loads
 * the plugin from target/classes, so that directory must be compiled first. startDir stays null
 * except in the test that starts gradle elsewhere.
 */
package be.melletor.gradleversioning

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertFalse
import static org.junit.Assert.assertTrue

// Runs the real gradle command on a build in a temporary folder that applies the compiled plugin.
class GradleVersioningTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()
    // The directory gradle is started from; the build itself stays in folder.root.
    private File startDir

    private File file(String name) {
        new File(folder.root, name)
    }

    private String gradle(String... tasks) {
        // Backslashes become forward slashes so a Windows path stays a valid string inside the
        // generated script.
        String classes = new File('target/classes').absolutePath.replace('\\', '/')
        // An empty settings file makes folder.root its own root project.
        file('settings.gradle').text = ''
        // The escaped \$version is resolved by gradle after the build, printing the version the
        // plugin finally set.
        file('build.gradle').text = """
buildscript { dependencies { classpath files('$classes') } }
apply plugin: 'be.melletor.gradleversioning'
gradle.buildFinished { println "project version: \$version" }
"""
        Process process = (['gradle', '--no-daemon'] + tasks.toList()).execute(null, startDir ?: folder.root)
        StringBuilder output = new StringBuilder()
        // Both streams share one buffer, and draining them keeps the process from blocking on a
        // full pipe.
        process.waitForProcessOutput(output, output)
        // The full log is the failure message, so a broken build shows why.
        assertEquals(output.toString(), 0, process.exitValue())
        output.toString()
    }

    private String fileVersion() {
        Properties v = new Properties()
        // Throws if the file is missing; a missing key appears as null in the result.
        file('version.properties').withReader { v.load(it) }
        "${v.MAJOR}.${v.MINOR}.${v.PATCH}.${v.BUILD}"
    }

    @Test
    void createsMissingFileAtZeroAndSetsTheVersion() {
        String output = gradle()
        assertEquals('0.0.0.0', fileVersion())
        assertTrue(output.contains('project version: 0.0.0.0'))
    }

    @Test
    void eachIncrementWithBumpRaisesItsPartAndZeroesTheLowerOnes() {
        ['buildnumber': '1.2.3.5', 'patch': '1.2.4.0', 'minor': '1.3.0.0', 'major': '2.0.0.0'].each { task, expected ->
            file('version.properties').text = 'MAJOR=1\nMINOR=2\nPATCH=3\nBUILD=4\n'
            String output = gradle(task, 'bump')
            assertEquals(task, expected, fileVersion())
            assertTrue(task, output.contains("project version: $expected"))
        }
    }

    @Test
    void fileIsKeptInTheProjectDirectoryWhenStartedElsewhere() {
        startDir = folder.newFolder('elsewhere')
        file('version.properties').text = 'MAJOR=1\nMINOR=2\nPATCH=3\nBUILD=4\n'
        // The final assertion confirms the file was written in the project directory, not the
        // working one.
        String output = gradle('-p', folder.root.path, 'buildnumber', 'bump')
        assertEquals('1.2.3.5', fileVersion())
        assertTrue(output.contains('project version: 1.2.3.5'))
        assertFalse(new File(startDir, 'version.properties').exists())
    }

    @Test
    void incrementWithoutBumpLeavesTheFile() {
        file('version.properties').text = 'MAJOR=1\nMINOR=2\nPATCH=3\nBUILD=4\n'
        String output = gradle('buildnumber')
        assertEquals('1.2.3.4', fileVersion())
        assertTrue(output.contains('project version: 1.2.3.4'))
    }

    @Test
    void tasksAreListedInTheirGroup() {
        String output = gradle('tasks')
        assertTrue(output.contains('Gradle-versioning tasks'))
        ['bump - Writes the new version to file',
         'buildnumber - Sets the last number x.x.x.X one tick higher',
         'patch - Sets the patch number x.x.X.x one tick higher, resets build number',
         'minor - Sets the minor number x.X.x.x one tick higher, resets patch and build number',
         'major - Sets the major number X.x.x.x one tick higher, resets minor, patch and build number'].each {
            // The expected line is the message, naming whichever description is missing.
            assertTrue(it, output.contains(it))
        }
    }
}
