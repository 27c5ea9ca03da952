/*
 * Lets the user pick which activity handles a share intent. Candidates are ordered by a preferred
 * package list, and excluded packages are dropped. showShareChooser queries matching activities,
 * sorts them by PackageRanker rank and filters them. It then starts the single or top-ranked
 * target directly, shows a dialog list with icons, or reports that there is no target. A chosen
 * target goes to the callback when one is given, otherwise to startActivityForResult. A dismissed
 * dialog or an empty list reports a null intent, and only to a callback. The caller's intent is
 * modified in place by setClassName.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareChooser {

    public interface ShareCallback {
        void onTargetChosen(Activity c, Intent targetIntent, int requestCode, String pkgPrefix);
    }

    public static void showShareChooser(final Activity c, final Intent intent, final int requestCode, final String[] excludedPkgs, final String[] rankPkgs, final boolean alwaysShowList, final ShareCallback callback) {
        // canPkg holds the same package name as pkg. It is the value ranked again below and handed
        // to the callback.
        class ShareTarget {
            public ShareTarget(String title, Drawable appIcon, String pkg, String activity, String canPkg) {
                this.title = title;
                this.appIcon = appIcon;
                this.pkg = pkg;
                this.activity = activity;
                this.canPkg = canPkg;
            }
            @Override
            public String toString() {
                return this.title;
            }
            public final String title;
            public final Drawable appIcon;
            public final String pkg;
            public final String activity;
            public final String canPkg;
        }

        final List<ShareTarget> targetList = new ArrayList<ShareTarget>();

        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> results = pm.queryIntentActivities(intent, 0);

        final PackageRanker r = new PackageRanker(c, rankPkgs);
        // Collections.sort is stable, so equal ranks keep PackageManager's order. With rankPkgs
        // {"a.b","c"}, "a.b.y" ranks 0, "c.x" ranks 1 and others rank 999.
        Collections.sort(results, new Comparator<ResolveInfo>() {

            @Override
            public int compare(ResolveInfo lch, ResolveInfo rch) {

                String lchPkg = lch.activityInfo.packageName;
                int lchRank = r.getRank(lchPkg);

                String rchPkg = rch.activityInfo.packageName;
                int rchRank = r.getRank(rchPkg);

                return lchRank > rchRank? 1 : (lchRank < rchRank? -1 : 0);
            }
        });

        for(ResolveInfo ri : results) {
            String pkg = ri.activityInfo.packageName;
            if(pkg != null) {
                boolean add = true;
                if(excludedPkgs != null) {
                    for(String s : excludedPkgs) {
                        // Excludes by substring, not prefix, so "mail" would drop any package
                        // containing it.
                        if(pkg.contains(s)) {
                            add = false;
                            break;
                        }
                    }
                }
                if(add) {
                    String activity = ri.activityInfo.name;
                    String prefix = ri.activityInfo.packageName;

                    CharSequence title = ri.loadLabel(pm);
                    Drawable appIcon = ri.loadIcon(pm);

                    targetList.add(new ShareTarget(title.toString(), appIcon, pkg, activity, prefix));
                }
            }
        }

        // A lone target is always launched directly. Otherwise launching directly needs
        // alwaysShowList false and a listed top target, which after sorting is the best-ranked
        // one.
        if(targetList.size() == 1 || (!alwaysShowList && !targetList.isEmpty() && r.getRank(targetList.get(0).canPkg) < PackageRanker.UNLISTED)) {
            intent.setClassName(targetList.get(0).pkg, targetList.get(0).activity);
            if(callback != null) {
                callback.onTargetChosen(c, intent, requestCode, targetList.get(0).canPkg);
            } else {
                c.startActivityForResult(intent, requestCode);
            }

            return;
        }

        if(targetList.size() > 1) {
            ArrayAdapter<ShareTarget> adapter = new ArrayAdapter<ShareTarget>(c, android.R.layout.select_dialog_item, android.R.id.text1, targetList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);

                    // Converts 32 dp to pixels with rounding, e.g. density 2.0 gives 64 px.
                    // Padding of 5 dp at 2.0 gives 10.5, truncated to 10.
                    int size = (int) (32 * c.getResources().getDisplayMetrics().density + 0.5f);
                    targetList.get(position).appIcon.setBounds(0, 0, size, size);
                    textView.setCompoundDrawables(targetList.get(position).appIcon, null, null, null);

                    textView.setCompoundDrawablePadding(
                            (int) (5 * c.getResources().getDisplayMetrics().density + 0.5f));
                    return view;
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(c);
            builder.setTitle(AppResources.StringIds.share);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    dialog.dismiss();

                    intent.setClassName(targetList.get(item).pkg, targetList.get(item).activity);
                    if(callback != null) {
                        callback.onTargetChosen(c, intent, requestCode, targetList.get(item).canPkg);
                    } else {
                        c.startActivityForResult(intent, requestCode);
                    }
                }
            });
            // Dismissing the dialog reports a null intent and package so the caller can tell no
            // target was chosen.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(callback != null) {
                        callback.onTargetChosen(c, null, requestCode, null);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if(callback != null) {
                callback.onTargetChosen(c, null, requestCode, null);
            }
        }
    }
    /**
     * Ranks package names by the first entry of rankPkgs that starts them: its index, or 999 for
     * a package that no entry names (null or empty rankPkgs rank everything 999).
     */
    public static class PackageRanker {
        public static final int UNLISTED = 999;

        private final String[] rankPkgs;

        public PackageRanker(Activity c, String[] rankPkgs) {
            this.rankPkgs = rankPkgs;
        }

        public int getRank(String packageName) {
            if (rankPkgs != null && packageName != null) {
                for (int i = 0; i < rankPkgs.length; i++) {
                    // Null entries count as empty and are skipped, and other entries are trimmed
                    // before the prefix test.
                    String prefix = rankPkgs[i] == null ? "" : rankPkgs[i].trim();
                    if (prefix.length() > 0 && packageName.startsWith(prefix)) {
                        return i;
                    }
                }
            }
            return UNLISTED;
        }
    }
}
