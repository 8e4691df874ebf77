/*
 * Turns a job-create command string into a JobEntity holding the job name, its definition and an
 * optional deploy marker; SpringXdService.runJob(String) uses it before creating a job. Matching
 * uses find, so other text may come before the command. A string without the pattern yields null
 * rather than an exception. The main method is a manual check that parses a long sample command
 * and prints the result.
 */
package com.draledor.adf.util;

import com.draledor.adf.entity.JobEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class XDUtil {


    /**
     * Example: "job create --name A --definition 'foo --x=1' --deploy" gives name "A" and group 2
     * "foo --x=1' --deploy". The deploy marker is then set and removed, leaving "foo --x=1' ".
     * After trim and quote removal the definition is "foo --x=1".
     */
    public static JobEntity parseJob(String jobStr) {
        // Stays null unless the pattern is found.
        JobEntity jobEntity = null;
        // Group 1 is the lazy name up to " --definition '"; group 2 takes the rest to end of line,
        // including the closing quote (cut off below) and any trailing flags.
        Pattern compile = Pattern.compile("job create --name (.*?) --definition '((.*?)('*?$))");
        Matcher matcher = compile.matcher(jobStr);
        String name = null;
        String definition = null;
        String deploy = null;
        // The name group is lazy, so it ends at the first " --definition '" in the input.
        if (matcher.find()) {
            name = matcher.group(1);
            definition = matcher.group(2);
            deploy = null;
            // The marker is stored as the text "--deploy" or left null; JobEntity receives it in
            // that form.
            if (definition.contains("--deploy")) {
                deploy = "--deploy";
                // replace drops every occurrence of the marker, including any inside the
                // definition text itself, so an option beginning with --deploy loses that prefix
                // too.
                definition = definition.replace("--deploy", "");
            }
            // Trimming first makes the closing quote the last character. removeEnd takes off at
            // most one quote and leaves the text unchanged if it does not end in one.
            definition = StringUtils.removeEnd(definition.trim(), "'");
            jobEntity = new JobEntity(name, definition, deploy);
        }
        return jobEntity;
    }


    public static void main(String[] args) {
        // The sample ends with "' --deploy" after the closing quote, so parsing sets the deploy
        // marker and strips both the marker and the quote from the definition.
        String jobStr = "job create --name PAYDAY-Organization-MDM21A-Consumption-DL --definition 'eads-payday-export-ftp-201804 --corePoolSize=1 --maxPoolSize=1 --throttleLimit=10 --commitInterval=10000 --skipLimit=1000 --retryLimit=2 --writerHeaderFlag=true --queueSize=5000 --maxReadWaitTime=5000 --grid=CURAD101 --filePath=/fitdata/CUR/AWSDEV/payday --regionName=/payday/organization_mdm21a --batchSize=500 --fileName=\"Spine MDM21 Organization \" --fileType=txt --queryString=\"providerId==\\'OPCO_DSP\\' && businessUnit==\\'SPN\\' && geoMasterCdcDropDt== \\'\\' && geoHierCdcDropDt== \\'\\' && ((nonCommissionableFlag==\\'N\\' && organizationTypeCode==\\'T\\') || (organizationTypeCode==\\'D\\' || organizationTypeCode==\\'R\\')) \" --fileNameDateFormat=\"yyyy-MM-dd HH-mm-ss\"  --delimiter=| --delta=false --namingServer=locator1.example[14000],locator2.example[14000] --aliasColumns=\"Provider ID,Organization ID,Organization Type Code,Organization Name,Sales Org Division Code,Sales Org Team Code,Franchise Code,Parent Organization ID,Parent Organization Type Code,Organization Effective Date,Organization End Date,Last Update Date,Territory Type,Non-Commissionable Flag,Sythes Organization ID,Synthes Parent ID,Grandparent Organization ID,Child UCN,Parent UCN,Grandparent UCN\" --sequenceColumns=\"providerId,organizationId,organizationTypeCode,organizationName,salesOrgDivisionCode,salesOrgTeamCode,franchiseCode,parentOrganizationId,parentOrganizationTypeCode,organizationEffectiveDate,organizationEndDate,lastUpdateDate,territoryType,nonCommissionableFlag,synthesOrganizationId,synthesParentId,grandparentOrganizationId,childUcn,parentUcn,grandparentUcn\" --gridUserName=grid-user --gridPassword=\"{cryption}GRID_PASSWORD_PLACEHOLDER\" --ftpLocation=/DPYUS_Payday_Outbound_Consumption/ALL_DL_OPTYMYZE/ --ftpHost=ftp.example --ftpUser=ftp-user --ftpPassword=\"{cryption}FTP_PASSWORD_PLACEHOLDER\" --archiveDirectory=/fitdata/CUR/AWSDEV/payday/archive --ftpSendSwitch=false --emptyFileEnableFlag=false --extraColumns=\"organizationEffectiveDate:yyyyMMdd,organizationEndDate:,lastUpdateDate:yyyyMMdd\" --extraQueryString=\"geoMasterStartDate<=\\'yyyy-MM-dd\\' && geoMasterEndDate>=\\'yyyy-MM-dd\\' && organizationEffectiveDate<=\\'yyyy-MM-dd\\' && organizationEndDate>=\\'yyyy-MM-dd\\'\" --beforeWriteFileProc=INTERFACE --afterJobProc=INTERFACE --interfaceMasterRegion=/payday/xref/interfaces --interfaceId=Spine_Organization_MDM21A_Consumption_DL ' --deploy";


        JobEntity jobEntity = XDUtil.parseJob(jobStr);

        System.out.println(jobEntity);

    }

}
