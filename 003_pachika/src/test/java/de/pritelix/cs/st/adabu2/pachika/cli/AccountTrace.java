package de.pritelix.cs.st.adabu2.pachika.cli;

import java.io.File;
import java.io.IOException;

import de.pritelix.cs.st.adabu2.eval.TraceWriter;

/**
 * Test helper: a trace of a/b/Main.main with the accounts 3 and 7, the owner 5 and the object 9
 * created with the null class id. Account 3 (its constructor leaves the owner unset) gets a
 * deposit of 10, owner 5, a deposit of 15 and is closed; account 7 gets a deposit of 20; owner 5
 * has a birthday. Each deposit writes the static field Main.total.
 */
public class AccountTrace {

    public static File write(File trace) throws IOException {
        TraceWriter w = new TraceWriter(trace, 1);
        String[] methods = {"a/b/Main.main([Ljava/lang/String;)V#9", "a/b/Account.<init>()V#1",
                "a/b/Account.deposit(I)V#1", "a/b/Account.setOwner(La/b/Owner;)V#1", "a/b/Owner.<init>(I)V#1",
                "a/b/Owner.birthday()V#1", "a/b/Account.close()V#1"};
        for (int i = 0; i < methods.length; i++) {
            w.event(2, i + 1, methods[i]);
        }
        w.event(3, 1, "a/b/Account.balance:I").event(3, 2, "a/b/Account.owner:La/b/Owner;")
                .event(3, 3, "a/b/Owner.age:I").event(3, 4, "a/b/Main.total:I#8")
                .event(4, 1, "a.b.Account").event(4, 2, "a.b.Owner").event(5, 1, -2)
                .event(18, 9, -4, 9);
        for (int id : new int[] {3, 7}) {
            w.event(18, id, 1, id).event(5, 2, id).event(17, 0, id).event(12, id, 1, 0).event(61)
                    .event(6, 2);
        }
        w.event(18, 5, 2, 5).event(5, 5, 5).event(17, 0, 5).event(53, 1, 30).event(12, 5, 3, 30)
                .event(61).event(6, 5);
        deposit(w, 3, 0, 10);
        deposit(w, 7, 0, 20);
        w.event(5, 4, 3).event(17, 0, 3).event(17, 1, 5).event(16, 3, 2, 5, 2).event(61)
                .event(6, 4);
        w.event(5, 6, 5).event(17, 0, 5).event(43, 5, 3, 30).event(12, 5, 3, 31).event(61)
                .event(6, 6);
        deposit(w, 3, 10, 15);
        w.event(5, 7, 3).event(17, 0, 3).event(12, 3, 1, 0).event(16, 3, 2, -3, -4).event(61)
                .event(6, 7).event(6, 1).close();
        return trace;
    }

    private static void deposit(TraceWriter w, int account, int balance, int amount) throws IOException {
        w.event(5, 3, account).event(17, 0, account).event(53, 1, amount).event(43, account, 1, balance)
                .event(12, account, 1, balance + amount).event(12, -3, 4, amount).event(61)
                .event(6, 3);
    }
}
