/*
 * Text form with a shared multi-entry clipboard, built on the translator form. Copy saves the text
 * to the MB record store and to a static List. The list screen can insert an entry at the caret,
 * delete it, or open a plain GT editor whose save, cancel and add commands also come back here.
 * Commands TB doesn't handle go to the listener given through setCommandListener.
 */
package app.mobile.microedition.lcdui;

import app.browser.Static;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class TB extends GT implements CommandListener
{    
    public TB(String title,String t,int size,int constraints)
    {
        super(title,t,size,constraints);
        // TB installs itself as the real listener through the superclass, since its own
        // setCommandListener only records the caller's listener.
        super.setCommandListener(this);
        super.addCommand(showListCommand);
        super.addCommand(copyCommand);
        super.addCommand(clearCommand);
    }
    public  void setCommandListener(CommandListener l)
    {
        this.userCommandListener = l;
    }
    
    private static Command showListCommand;
    private static Command backCommand;
    private static Command insertCommand;
    private static Command editCommand;
    private static Command saveEditCommand;
    private static Command cancelEditCommand;
    private static Command addItemCommand;
    private static Command copyCommand;
    private static Command deleteCommand;
    private static Command clearCommand;
    private CommandListener userCommandListener;
    /**
     * One list and one set of commands are shared by every TB; they are built and filled from the
     * store once, in the static initializer.
     */
    public static List list;
    
    /**
     * Screen switches go through MB.display, so an MB must have been constructed first; for the
     * save and add commands, disp is the GT editor.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        if (cmd == clearCommand)
        {
            setString("");
            return;
        }else if (cmd == showListCommand)
        {  
           
            list.setCommandListener(this);
         MB.display.setCurrent(list);
         return;
        } else if (cmd == insertCommand)
        {
            if (list.size() > 0 && list.getSelectedIndex() >= 0)
        {
            try
            { 
                // Failures while inserting, such as exceeding the field's capacity, are ignored
                // and the editor is shown anyway.
                insert(list.getString(list.getSelectedIndex()), getCaretPosition());
            } catch (Exception e) {}
        }
            MB.display.setCurrent(this);
            return;
        } else if (cmd == deleteCommand)
        {
            if (list.size() > 0)
            {
                int current = list.getSelectedIndex();
                if (current >= 0)
                {
                    // Removes every stored entry equal to the selected text, then the selected row
                    // from the list.
                    MB.replaceInBuffer(list.getString(current), null);
                    list.delete(current);
                }
            }
            return;
        } else if (cmd == backCommand)
        {
            MB.display.setCurrent(this);
            return;
        } else if (cmd == copyCommand)
        {
            String item = getString();
            MB.pushToBuffer(item);
            // Inserted at the top to match pushToBuffer, which stores new entries first.
            list.insert(0, item, null);
            return;
        } else if (cmd == editCommand)
        {
            if (list.size() > 0)
            {
                int current = list.getSelectedIndex();
                if (current >= 0)
                {
                    String item = list.getString(current);
                    // The editor is a plain GT, so its setCommandListener is the Form one and its
                    // commands reach this method.
                    GT textBuf = new GT("ИЗМЕНИТЬ ", item, 65536 + item.length(), 0);
                    textBuf.addCommand(saveEditCommand);
                    textBuf.addCommand(cancelEditCommand);
                    textBuf.addCommand(addItemCommand);
                    textBuf.setCommandListener(this);
                    MB.display.setCurrent(textBuf);
                }
            }
            return;
        } else if (cmd == saveEditCommand)
        {
            // The list selection doesn't change while the editor is shown, so this is still the
            // row being edited; unchanged text skips the rewrite.
            int current = list.getSelectedIndex();
            String item = ((GT) disp).getString();
            String oldItem = list.getString(current);
            if (!oldItem.equals(item))
            {
                MB.replaceInBuffer(oldItem, item);
                list.set(current, item, null);
            }
            MB.display.setCurrent(list);
            return;
        }  else if (cmd == addItemCommand)
        {
            // Adds the edited text as a new entry and keeps the original row.
            String item = ((GT) disp).getString();
            MB.pushToBuffer(item);
            list.insert(0, item, null);
            MB.display.setCurrent(list);
            return;
        }
        else if (cmd == cancelEditCommand)
        {
            MB.display.setCurrent(list);
            return;
        }
        // Unhandled commands reach the caller's listener; with none set, they are dropped.
        if (userCommandListener != null)
        {
            userCommandListener.commandAction(cmd, disp);
        }
    }
    
    static
    {
        Static.regClass(6);
        cinitclone();
    }

    public static void cinitclone()
    {
        list = new List("МУЛЬТИ БУФЕР", Choice.IMPLICIT);
        showListCommand = new Command("ВСТАВИТЬ ", Command.HELP, 1);
        backCommand = new Command("НАЗАД ", Command.BACK, 1);
        insertCommand = new Command("ВСТАВИТЬ ", Command.SCREEN, 1);
        editCommand = new Command("ИЗМЕНИТЬ ", Command.CANCEL, 1);
        saveEditCommand = new Command("СОХРАНИТЬ ", Command.SCREEN, 1);
        cancelEditCommand = new Command("ОТМЕНА ", Command.CANCEL, 1);
        addItemCommand = new Command("ДОБАВИТЬ ", Command.CANCEL, 1);
        copyCommand = new Command("КОПИРОВАТЬ " , Command.HELP, 1);
        deleteCommand = new Command("УДАЛИТЬ ", Command.CANCEL, 1);
        clearCommand = new Command("ОЧИСТИТЬ ", Command.HELP, 1);
        
        MB.loadBuffer(list);
        list.addCommand(insertCommand);
        // Insert is also the select command, so choosing a row inserts it directly.
        list.setSelectCommand(insertCommand);
        list.addCommand(deleteCommand);
        list.addCommand(editCommand);
        list.addCommand(backCommand);
    }
}
