/*
 * Rebuilds the trunk file tree as of a given date from a cache of stored file revisions. run asks
 * the database for each file's latest non-branch revision checked in at or before the date,
 * leaving out files whose revision is dead. It then empties the target directory and copies each
 * cached revision into it under its qualified name.
 */
package de.pritelix.cs.st.ibugs.rhino;

import de.pritelix.cs.st.ibugs.VersionedFile;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.io.FileUtils;

public class RevisionBuilder {

    private String targetDirectory;
    private String cacheDirectory;
    private Date revisionDate;
    private Connection database;

    public RevisionBuilder(Connection database, Date revisionDate, String cacheDirectory, String targetDirectory){
        this.database = database;
        this.revisionDate = revisionDate;
        this.cacheDirectory = cacheDirectory;
        this.targetDirectory = targetDirectory;

    }

    /**
     * Throws before touching the target when the query finds no files, so an existing target is
     * not emptied.
     */
    public void run() throws SQLException, IOException{
        System.out.println("Retrieving file names for revision date "+this.revisionDate);
        Vector<VersionedFile>files = getFileNamesForRevision();
        if(files.size() == 0)
            throw new IOException("No files found to copy.");
        File targetDirectory = new File(String.valueOf(this.targetDirectory));
        targetDirectory.mkdirs();
        System.out.println("Cleaning target directory");
        // Everything already in the target directory is deleted before copying.
        FileUtils.cleanDirectory(targetDirectory);
        System.out.println("Copying "+files.size()+" files.");
        copyFiles(files);
    }

    private void copyFiles(Vector<VersionedFile> files) throws IOException{
        int numberOfFails = 0;
        for(VersionedFile file : files){
            // Cache entries are named <qualified name>::<revision>, e.g. src/Main.js at 1.5 is
            // read from <cache>/src/Main.js::1.5 and written to <target>/src/Main.js.
            File sourceFile = new File(this.cacheDirectory+File.separator+file.getFullyQualifiedFileName()+"::"+file.getRevision());
            File targetFile = new File(this.targetDirectory+File.separator+file.getFullyQualifiedFileName());
            // A parent directory that cannot be created aborts the whole copy, while a missing or
            // unreadable cache file is only counted.
            if ((!targetFile.getParentFile().exists()) && (!targetFile.getParentFile().mkdirs())){
                throw new IOException("Failed to create parent directory for file "+targetFile);
            }
            try{
                FileUtils.copyFile(sourceFile, targetFile);
            }catch (IOException copyException){
                numberOfFails++;
            }
        }
        System.out.println("Failed to copy "+numberOfFails+" files.");
    }


    private Vector<VersionedFile> getFileNamesForRevision() throws SQLException{
        Vector<VersionedFile> result = new Vector<VersionedFile>();
        // The subquery finds each file's latest trunk check-in time not after the date, and the
        // join takes the revision checked in at exactly that time; a dead revision there drops the
        // file. Two trunk revisions sharing that time would both be returned.
        PreparedStatement statement = this.database.prepareStatement( "select qualifiedfilename, r.revisionid " +
                                                 "from cvs_files f, cvs_revisions r," +
                                                 "(select fileid, max(checkintime) as maxcheckintime " +
                                                 "from cvs_revisions " +
                                                 "where checkintime <= ? " +
                                                 "and branchprefix IS NULL " +
                                                 "group by fileid) as t " +
                                                 "where f.fileid=t.fileid " +
                                                 "and t.fileid=r.fileid   " +
                                                 "and r.checkintime=maxcheckintime   " +
                                                 "and r.branchprefix IS NULL   " +
                                                 "and r.state <> 'dead';");
        SimpleDateFormat formatter =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The date is bound as a string in yyyy-MM-dd HH:mm:ss form in the default time zone, e.g.
        // 2007-10-01 12:00:00.
        statement.setString(1, formatter.format(this.revisionDate));

        ResultSet resultSet = statement.executeQuery();
        System.out.println("Revision date: "+formatter.format(this.revisionDate));
        System.out.println(statement);
        while(resultSet.next()){
            result.add(new VersionedFile(resultSet.getString("qualifiedfilename"), resultSet.getString("revisionid")));
            if(resultSet.getString("qualifiedfilename").endsWith("ajcTests.xml")){
                System.out.println(result.lastElement());
            }
        }
        statement.close();
        return result;
    }


}
