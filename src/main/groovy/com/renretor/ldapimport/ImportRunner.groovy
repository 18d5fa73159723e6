/*
 * Runs an LDAP-to-CSV contact import from the command line. JCommander fills the annotated fields
 * from the arguments, then startImport either handles a one-off flag (help, version, storing a
 * password or token) or runs the full import. The import loads and validates a Groovy config,
 * optionally queries LDAP for matched users and writes them to a CSV file, and then optionally
 * uploads that file to a REST endpoint. Generation runs before upload, so the upload sends the
 * file just written, or an existing file when generation is skipped.
 */
package com.renretor.ldapimport

import com.beust.jcommander.JCommander
import com.beust.jcommander.Parameter
import com.beust.jcommander.ParameterException

import groovy.util.logging.Log4j

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.lang.SystemUtils
import org.apache.directory.ldap.client.api.LdapConnectionConfig
import org.apache.directory.ldap.client.api.LdapNetworkConnection

import org.apache.log4j.PropertyConfigurator

import us.monoid.web.FormData
import us.monoid.web.Resty

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory

@Log4j
class ImportRunner {
  /**
   * Printed by -v and logged at the start of every import run.
   */
  final String VERSION = "1.6.5"
  @Parameter(
      help = true, description = 'The location of the config file',
      names = ['-c', '-config']
  )
  /**
   * A relative path is resolved against the working directory.
   */
  String configFile = 'config.groovy'
  @Parameter(
      help = true, description = 'The destination of the produced .csv file',
      names = ['-o', '-out']
  )
  String outFile = 'out.csv'
  @Parameter(
      help = true, description = 'An optional log4j config file to potentially increase logging levels',
      names = ['-l', '-logging']
  )
  /**
   * When null, startImport falls back to log4j.properties in the working directory if that file
   * exists.
   */
  String loggingFile
  @Parameter(
      help = true, description = 'Shows the help configuration',
      names = ['-h', '--help']
  )
  boolean help = false
  @Parameter(
      help = true, description = 'Shows the current version',
      names = ['-v', '--version']
  )
  boolean version = false
  @Parameter(
      help = true, description = 'Skips the generation of the output, useful if you only want to upload a .csv file without first generating it',
      names = ['-s', '--skip-gen']
  )
  boolean skipGen = false
  @Parameter(
      help = true, description = 'Whether the generated .csv or the specified .csv file should be uploaded to the api',
      names = ['-u', '--do-upload']
  )
  boolean doUpload = false
  @Parameter(
      help = true, description = 'Whether we should set or change the existing password.',
      names = ['-p', '--set-password']
  )
  boolean setPassword = false
  @Parameter(
      help = true, description = 'Whether we should set or change the existing token.',
      names = ['-t', '--set-token']
  )
  boolean setToken = false

  /**
   * On a parse error the message is printed and a JCommander with no arguments is built so that
   * usage can still be shown, and help is forced on so that startImport only prints usage.
   */
  static void main(String... args) {
    def runner = new ImportRunner()
    def commander = null
    try {
      commander = new JCommander(runner, args)
    } catch (ParameterException e) {
      JCommander.getConsole().println(e.message + '\n')
      commander = new JCommander(runner)
      runner.help = true
    }
    // The program name only appears in the usage text.
    commander.programName = SystemUtils.IS_OS_WINDOWS ? 'loader.bat' : 'loader.sh'
    runner.startImport(commander)
  }

  /**
   * The one-off flags are checked in the order help, version, setPassword, setToken, and the first
   * one that is set ends the run, so -v -p only prints the version.
   */
  def startImport(JCommander commander) {
    if (help) {
      commander.usage()
      return
    }
    if (version) {
      println(VERSION)
      return
    }
    if (setPassword) {
      CredentialsHelper.promptUserForCredentials(CredentialsHelper.Type.AD_PASS)
      return
    }
    if (setToken) {
      CredentialsHelper.promptUserForCredentials(CredentialsHelper.Type.TOKEN)
      return
    }

    // Logging is configured before the first log call, so the Version line already follows the
    // chosen levels.
    def defaultLoggingFile = new File('log4j.properties')
    if (loggingFile) {
      new File(loggingFile).withInputStream { PropertyConfigurator.configure(it) }
    } else if (defaultLoggingFile.exists()) {
      defaultLoggingFile.withInputStream { PropertyConfigurator.configure(it) }
    }

    log.info("Version: $VERSION")

    def file = new File(configFile)
    if (!file.exists()) {
      println("Config file '$configFile' was not found")
      commander.usage()
      return
    }

    // Settings are read from a top-level config block in the file, so the file must wrap its
    // settings in config { }.
    ConfigObject config = new ConfigSlurper().parse(file.toURI().toURL()).config as ConfigObject

    log.debug('Validating configuration file')
    // skipGen and doUpload are passed to the validator, so the sections it checks depend on which
    // steps will run.
    boolean isValid = ConfigFileValidator.validateConfig(config, skipGen, doUpload)
    if (!isValid) {
      return
    }
    log.info('Config file is valid')

    if (!skipGen) {
      ConfigObject connectionParams = config.connection as ConfigObject
      log.info("Creating ldap connection to host: $connectionParams.host with port: $connectionParams.port with ssl: $connectionParams.useSSL")
      def ldapConfig = new LdapConnectionConfig()
      ldapConfig.ldapHost = connectionParams.host
      ldapConfig.ldapPort = connectionParams.port
      ldapConfig.useSsl = connectionParams.useSSL
      // Initialising the factory with a null KeyStore makes it use the JVM's default trust store.
      if (connectionParams.useSSL) {
        def trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.defaultAlgorithm)
        trustManagerFactory.init((KeyStore) null)
        ldapConfig.trustManagers = trustManagerFactory.trustManagers
      } else {
        ldapConfig.trustManagers = []
      }
      def connection = new LdapNetworkConnection(ldapConfig)
      connection.timeOut = connectionParams.connectTimeout as Long

      log.info('Connecting to ldap...')
      connection.connect()
      // If authentication fails, the connection is closed and the whole run ends, so no upload is
      // attempted either.
      try {
        LDAPAuthenticator.authenticate(config, connection)
      } catch (Exception e) {
        log.error('Failed to authenticate with ldap properly', e)
        connection.close()
        return
      }

      // An error in this block is logged and ends the run, so no upload is attempted; the finally
      // block closes the connection in every case.
      try {
        def matchedUsers = LDAPMatchFinder.findMatchedUsers(connection, config)

        ConfigObject userMapping = config.userMapping as ConfigObject
        log.info("Writing file to $outFile")
        new File(outFile).withWriter { writer ->
          def format = CSVFormat.RFC4180.withHeader(
              "name",
              "email",
              "tags",
              "sms1", "sms2", "sms3",
              "disable_new_sms",
              "phone_call1", "phone_call2", "phone_call3",
              "disable_new_phone_calls",
              "email1", "email2", "email3",
              "disable_new_emails"
          )
          def printer = new CSVPrinter(writer, format)
          // Entries are keyed by email and ordered by name followed by that key, so two users
          // named Ann with a@x and b@x sort as Ann a@x, then Ann b@x.
          def sortedEntries = matchedUsers.sort() { Map.Entry first, Map.Entry second ->
            return "${first.value.name}${first.key}" <=> "${second.value.name}${second.key}"
          }
          sortedEntries.each { String email, Map details ->
            // pad each contact list to the three columns of the output
            def mobileNumbers = details.mobileNumbers as List
            // Padding changes the lists held in details in place. A list longer than three keeps
            // its extra entries, but only the first three are written.
            while (mobileNumbers.size() < 3) {
              mobileNumbers.add('')
            }
            def phoneNumbers = details.phoneNumbers as List
            while (phoneNumbers.size() < 3) {
              phoneNumbers.add('')
            }
            def emails = details.emails as List
            while (emails.size() < 3) {
              emails.add('')
            }
            // The values must stay in the same order as the header columns. The three disable
            // flags come from userMapping and are the same for every row.
            printer.printRecord(
                details.name,
                email,
                details.matchedTags.join(' '),
                mobileNumbers[0],
                mobileNumbers[1],
                mobileNumbers[2],
                userMapping.disableNewSMS,
                phoneNumbers[0],
                phoneNumbers[1],
                phoneNumbers[2],
                userMapping.disableNewPhoneCalls,
                emails[0],
                emails[1],
                emails[2],
                userMapping.disableNewEmails
            )
          }
          // Buffered rows are flushed before withWriter closes the file.
          printer.flush()
        }
      } catch (Exception e) {
        log.error('There was a problem finding the requested users', e)
        return
      } finally {
        log.info('Closing connection with ldap')
        connection.close()
      }
    }

    if (doUpload) {
      log.info('Preparing to upload generated output to InformaCast Mobile')

      ConfigObject api = config.api as ConfigObject
      // A stored token takes precedence, and api.token is used when the stored value is null or
      // empty.
      def token = CredentialsHelper.getCredentials(true)[CredentialsHelper.Type.TOKEN]

      def resty = new Resty()

      resty.withHeader('Authorization', "Bearer ${token ?: api.token}")
      try {
        // The whole file is read into memory, and the form field is always named data with
        // filename out.csv, whatever outFile is.
        def formData = Resty.form(new FormData('data', 'out.csv', Resty.content(new File(outFile).text)))
        String apiUrl = "${api.url}/api/v1/load-definitions/${api.loadDefinitionId}/load-requests"
        def response = resty.json(apiUrl, formData)
        // Success is logged only when the JSON response carries an id.
        assert response.get('id')
        log.info('Successfully uploaded generated output to InformaCast Mobile')
      } catch (Exception e) {
        log.error('Failed to upload generated output to InformaCast Mobile', e)
      }
    } else {
      log.info('Skipping automated upload')
    }
  }
}
