package Tetris;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class handles the storing and reading of the names and scores.
 **/


public class HighScores {

    /** Number of positions to keep in the high score list.*/
    private final int SCORE_COUNT=10;


    /**
     * Arrays are indexed by rank, highest score first, once sortScores has run.
     */
    private int[] scores;
    /**
     * Record ids are indexed by record slot, not by rank; rankOrder maps each rank to its slot.
     */
    private int[] recordIds;
    private String[] names;
    private int[] nameRecordIds;


    private RecordStore recordStore = null;


    /** Record slot used by each rank */
    private int[] rankOrder;


    /**
     * findRank returns this when the score does not beat any kept score; addScore ignores it.
     */
    static final int NO_RANK=-1;
    static final int NO_RECORD=-2;
    static final int NO_SCORE=-3;




    /**
     * The game canvas must already have its backGraphics, because the loading message is drawn
     * during construction.
     */
    public HighScores(GameCanvas gc) {
        scores = new int[SCORE_COUNT];
        recordIds = new int[SCORE_COUNT];
        names = new String[SCORE_COUNT];
        nameRecordIds = new int[SCORE_COUNT];
        rankOrder = new int[SCORE_COUNT];

        //show the loading message while the records are read
        showLoading(true,gc);

        try {
            // If the store cannot be opened, recordStore stays null and loading, ranking, adding
            // and saving are skipped, while the in-memory list stays at zero.
            recordStore = RecordStore.openRecordStore("TetrisScores", true);
        } catch (Exception e) {
            System.out.println("unable to save high score");
        }


        //load up the high scores
        for (int ix=0; ix<SCORE_COUNT; ix++) {
            scores[ix]=0;      //set initial score
            names[ix]="";
            rankOrder [ix] = ix;
        }
        // Scores are loaded before names; each loader checks the record count, so on a fresh store
        // loadScores adds 10 records and loadNames then finds 10 and adds 10 more.
        loadScores(gc);
        loadNames(gc);
        // Sorting swaps scores, names and their record slots in rankOrder together.
        sortScores();

    }

    /**
     * Sorts the table by score, highest first
     */
    void sortScores() {
        // Bubble sort over 10 entries that stops early after a pass with no swaps.
        int ix=SCORE_COUNT;
        while (--ix>=0) {
            boolean change = false;
            for (int iy=0; iy<ix; iy++) {
                // Strict < keeps equal scores in their current order.
                if (scores[iy]<scores[iy+1]) {
                    swapEntries(iy, iy+1);
                    change=true;
                }
            }
            if (!change)  return;
        }
    }
    /*
     * Swaps the scores, names and record slots of two entries
     */
    void swapEntries(int ix1, int ix2)  {
        int ti = scores[ix1];
        int slot = rankOrder[ix1];
        rankOrder[ix1] = rankOrder[ix2];
        rankOrder[ix2] = slot;
        String ts = names[ix1];
        scores[ix1] =scores[ix2];
        names[ix1] =names[ix2];
        scores[ix2] =ti;
        names[ix2] =ts;
    }


    public void clearScores() {
        int ix;
        for (ix=0; ix<SCORE_COUNT; ix++) {
            scores[ix]=0;      //set initial score

            // Ten spaces, the same placeholder the loaders use for blank names.
            names[ix]="          ";
            // Writes by slot number ix, so every slot is reset whatever rankOrder currently holds.
            saveName(ix,names[ix]);
            saveScore(ix, 0);

        }
    }



    /** Shows or clears the loading message **/
    private final void showLoading(boolean visible,GameCanvas gc) {
        // finds a suitable font for both drawing and erasing the text
        Font loadingFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
        Font.SIZE_SMALL);
        // clears any old text
        gc.backGraphics.setGrayScale(0);
        // Clears a 96x10 band at y 54 to 63 on the back buffer; the text below is anchored at y 63
        // bottom inside that band.
        gc.backGraphics.fillRect(0, 54, 96, 10);
        gc.backGraphics.setFont(loadingFont);

        if (visible) {
            gc.backGraphics.setGrayScale(255);
            gc.backGraphics.
            drawString("LOADING...",
            48, 63, Graphics.HCENTER | Graphics.BOTTOM);
        }
        gc.repaint();
        gc.serviceRepaints();
    }


        /**
         * ix is a rank from 0 to 9; anything else throws.
         */
        public int getScore(int ix)   {
            return (scores[ix]);
        }

        public String getName(int ix) {
            return( names[ix]);
        }

    /**
     * Loads the scores from the record store, creating the records with zero scores
     * if they do not exist yet.
     */
     public void loadScores(GameCanvas gc){
        if(recordStore==null) return;
        try {
        // Fewer than 20 records is taken to mean the store is new, so fresh score records are
        // added.
        if (recordStore.getNumRecords()<2*SCORE_COUNT) {
            byte[] record= null;
            int ix;
            for (ix=0; ix<SCORE_COUNT; ix++) {
                showLoading(true,gc);
                scores[ix]=0;      //set initial score
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeInt(scores[ix]);
                }catch (IOException e) {
                    System.out.println("Can't save highScore "+e);
                }
                record = baos.toByteArray();

                // The id returned by addRecord is kept so saveScore can overwrite this record
                // later.
                recordIds[ix] = recordStore.addRecord(record, 0, record.length);

                showLoading(false,gc);
            }
        }
        else {
            //figure out where our first score record is
            int start = recordStore.getNextRecordID();
            // getNextRecordID is one past the newest id, so step back to reach the last name
            // record.
            if (start>0) start--;   //step back to the last used id
            for (int ix=0; ix<SCORE_COUNT; ix++) {
                showLoading(true,gc);
                // Assumes 20 ids in a row, 10 scores then 10 names: score ix sits at last-19+ix.
                // For a last id of 20 this gives ids 1 to 10.
                recordIds[ix]=start-(SCORE_COUNT*2-1-ix);
                byte[] record = recordStore.getRecord(recordIds[ix]);
                if (record!=null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);
                    scores[ix] = dis.readInt();
                    showLoading(false,gc);

                }
                else   scores[ix]=0;
            }
        }

        }catch(Exception e) {
            System.out.println("unable to load high score "+e);
        }
    }


     /**
     * Loads the names from the record store, creating the records with blank names
     * if they do not exist yet.
     */
     public void loadNames(GameCanvas gc){
        if(recordStore==null) return;
        try {
        if (recordStore.getNumRecords()<2*SCORE_COUNT) {
            byte[] record= null;
            int ix;
            for (ix=0; ix<SCORE_COUNT; ix++) {
                showLoading(true,gc);
                names[ix]="          ";      //set initial high score name
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try {
                    dos.writeUTF(names[ix]);
                }catch (IOException e) {
                    System.out.println("Can't save name "+e);
                }
                record = baos.toByteArray();

                nameRecordIds[ix] = recordStore.addRecord(record, 0, record.length);

                showLoading(false,gc);
            }
        }
        else {
            //figure out where our first name record is
            int start = recordStore.getNextRecordID();
            if (start>0) start--;   //step back to the last used id
            for (int ix=0; ix<SCORE_COUNT; ix++) {
                showLoading(true,gc);
                // Names are the final 10 ids: with a last id of 20, name ix is at 11+ix.
                nameRecordIds[ix]=start-(SCORE_COUNT-1-ix);
                byte[] record = recordStore.getRecord(nameRecordIds[ix]);

                if (record!=null) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(record);
                    DataInputStream dis = new DataInputStream(bais);
                    showLoading(false,gc);
                    names[ix]=dis.readUTF();
                }
                else names[ix]="          ";      //set initial high score names
            }
        }

        }catch(Exception e) {
            System.out.println("unable to load name "+e);
        }
    }


    /**
     * Figure out position in high score order that new score belongs to
     * Checks scores from highest to lowest, returns the first rank whose score is lower than the new one
     */
     public int findRank(int score) {
        // Scans from the top rank down; strict > means a tie does not enter above an equal score.
        int ix;
        int rank=NO_RANK;
        if(recordStore==null) return NO_RANK;

        for (ix=0; ix<SCORE_COUNT; ix++) {
              if (score>scores[ix]) {
                rank=ix;
                break;
            }
        }
        if (rank==NO_RANK)  return NO_RANK;
        return rank;
    }

    /**  Adds the score with the corresponding character name to the given rank position */
    public void addScore(int rank, String heldName,  int score){
        int ix;
        int slot;
        if(rank==NO_RANK)  return;

        // The lowest entry's record slot is reused for the new score, so the slot count stays at
        // 10.
        slot=rankOrder[SCORE_COUNT-1];    //record slot of the lowest score, which
                        //will now be overwritten by a higher score
        for (ix=SCORE_COUNT-1; ix>rank; ix--) {
            names[ix]=names[ix-1];
            scores[ix]=scores[ix-1];
            rankOrder[ix]=rankOrder[ix-1];
        }

        rankOrder[rank] = slot ;
        names[rank]=heldName;
        scores[rank]=score;

        // Writes to the reused slot only; the moved entries keep their slots, so nothing else
        // needs rewriting.
        saveName(slot, names[rank]);    //save/update current high score name
        saveScore(slot,scores[rank]);

    }

   /**
     * Saves a score into the given record slot.
     */
     public void saveScore(int ix, int score){
        if(recordStore==null) return;
        // Stores the score as a 4-byte int, the format loadScores reads.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(score);
        }catch (IOException e) {
            System.out.println("Can't save highScore "+e);
        }
        byte[] record = baos.toByteArray();

        try {
            recordStore.setRecord(recordIds[ix], record, 0, record.length);
        }
        catch(RecordStoreException e) {
            System.out.println("Unable to save the high score " +e);
        }
    }




   /**
     * Saves a name into the given record slot.
     */
     public void saveName(int ix, String newName){
        if(recordStore==null) return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // writeUTF adds a length prefix and is read back with readUTF in loadNames.
            dos.writeUTF(newName);
        }catch (IOException e) {
            System.out.println("Can't save name "+e);
        }
        byte[] record = baos.toByteArray();

        try {
            recordStore.setRecord(nameRecordIds[ix], record, 0, record.length);

        }
        catch(RecordStoreException e) {
            System.out.println("Unable to save the name " +e);
        }
    }


}
