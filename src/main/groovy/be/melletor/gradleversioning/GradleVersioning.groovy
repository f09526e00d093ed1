/*
 * A Gradle plugin that keeps a four-part version, MAJOR.MINOR.PATCH.BUILD, in version.properties
 * and sets the project version from it when applied. The closures share one cached Properties
 * object. The buildnumber, patch, minor and major tasks each raise one part in memory and zero the
 * parts below it. The bump task writes the cached values to the file and sets the project version,
 * so an increment is saved only when bump runs in the same build.
 */
package be.melletor.gradleversioning

import org.gradle.api.Plugin
import org.gradle.api.Project

class GradleVersioning implements Plugin<Project> {
    private final static String BUILD = 'BUILD'
    private final static String MINOR = 'MINOR'
    private final static String PATCH = 'PATCH'
    private final static String MAJOR = 'MAJOR'

    @Override
    void apply(Project target) {
        // The relative path resolves against the project directory.
        File versionPropsFile = target.file('version.properties')
        // Stays null until getProperties first loads the file; every later call returns this same
        // object.
        Properties versionProps

        // Creates the properties file with version 0.0.0.0 when it cannot be read
        def checkFile = {
            if (!versionPropsFile.canRead()) {
                Properties properties = new Properties()
                properties.setProperty(BUILD, '0')
                properties.setProperty(PATCH, '0')
                properties.setProperty(MINOR, '0')
                properties.setProperty(MAJOR, '0')

                versionPropsFile.withWriter { properties.store(it, null) }
            }
        }

        // Loads the properties once and keeps them for later calls
        def getProperties = {
            if(versionProps != null) return versionProps

            checkFile()
            versionProps = new Properties()
            versionPropsFile.withReader { versionProps.load(it) }
            versionProps
        }

        def getVersion = {
            checkFile()
            Properties v = getProperties()

            return "${v[MAJOR]}.${v[MINOR]}.${v[PATCH]}.${v[BUILD]}"
        }
        // The closure is added as an action that runs when the task executes.
        def bump = target.tasks.create('bump') << {
            checkFile()
            // Saves whatever increments ran earlier in this build.
            versionPropsFile.withWriter { getProperties().store(it, null) }

            def version = getVersion()
            target.version = version
            return version
        }
        bump.group = 'gradle-versioning'
        bump.description = 'Writes the new version to file'

        def buildNumber = target.tasks.create('buildnumber') << {
            Properties v = getProperties()
            def buildNumber1 = v[BUILD].toInteger() + 1
            v[BUILD] = buildNumber1.toString()

            versionProps = v
            return v
        }
        buildNumber.group = 'gradle-versioning'
        buildNumber.description = 'Sets the last number x.x.x.X one tick higher'


        def patch = target.tasks.create('patch') << {
            Properties v = getProperties()
            def patchNumber = v[PATCH].toInteger() + 1
            v[PATCH] = patchNumber.toString()
            v[BUILD] = '0'

            versionProps = v
            return v
        }
        patch.group = 'gradle-versioning'
        patch.description = 'Sets the patch number x.x.X.x one tick higher, resets build number'

        def minor = target.tasks.create('minor') << {
            Properties v = getProperties()
            def minorNumber = v[MINOR].toInteger() + 1
            v[MINOR] = minorNumber.toString()
            v[BUILD] = '0'
            v[PATCH] = '0'

            versionProps = v
            return v
        }
        minor.group = 'gradle-versioning'
        minor.description = 'Sets the minor number x.X.x.x one tick higher, resets patch and build number'

        def major = target.tasks.create('major') << {
            Properties v = getProperties()
            def majorNumber = v[MAJOR].toInteger() + 1
            v[MAJOR] = majorNumber.toString()
            v[BUILD] = '0'
            v[PATCH] = '0'
            v[MINOR] = '0'

            versionProps = v
            return v
        }
        major.group = 'gradle-versioning'
        major.description = 'Sets the major number X.x.x.x one tick higher, resets minor, patch and build number'

        // This sets order only when both tasks are requested; it does not make bump depend on
        // them.
        bump.mustRunAfter(buildNumber)
        bump.mustRunAfter(patch)
        bump.mustRunAfter(minor)
        bump.mustRunAfter(major)

        // Runs at configuration time, so this version is the file's value before any increment;
        // bump replaces it afterwards.
        target.version = getVersion()


    }
}
