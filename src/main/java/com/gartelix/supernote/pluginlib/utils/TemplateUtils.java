/*
 * The system page templates: one NoteTemplate for each pair of preview drawables in the plugin
 * library's resources (R.drawable), the upright "style_X" and the sideways "style_h_X". The name
 * of a template is X. One pair breaks the naming: the upright "style_by_3_grid" goes with the
 * sideways "style_h_3_by_3_grid", as the template "3_by_3_grid".
 */
package com.gartelix.supernote.pluginlib.utils;

import com.gartelix.supernote.pluginlib.bean.NoteTemplate;

import java.util.ArrayList;
import java.util.List;

public class TemplateUtils {

    /**
     * Template name, upright drawable, sideways drawable; in the order getTemplateList lists them.
     */
    private static final String[][] TEMPLATES = {
            {"white", "style_white", "style_h_white"},
            {"5mm_dots", "style_5mm_dots", "style_h_5mm_dots"},
            {"5mm_grid", "style_5mm_grid", "style_h_5mm_grid"},
            {"5mm_engineering_grid", "style_5mm_engineering_grid", "style_h_5mm_engineering_grid"},
            {"10mm_grid", "style_10mm_grid", "style_h_10mm_grid"},
            {"3_by_3_grid", "style_by_3_grid", "style_h_3_by_3_grid"},
            {"8mm_ruled_line", "style_8mm_ruled_line", "style_h_8mm_ruled_line"},
            {"9mm_ruled_line", "style_9mm_ruled_line", "style_h_9mm_ruled_line"},
            {"10mm_ruled_line", "style_10mm_ruled_line", "style_h_10mm_ruled_line"},
            {"college_ruled", "style_college_ruled", "style_h_college_ruled"},
            {"wide_ruled", "style_wide_ruled", "style_h_wide_ruled"},
            {"french_seyes_ruling", "style_french_seyes_ruling", "style_h_french_seyes_ruling"},
            {"arabic_lined_ruling", "style_arabic_lined_ruling", "style_h_arabic_lined_ruling"},
            {"four_wire", "style_four_wire", "style_h_four_wire"},
            {"tian_zi_ge", "style_tian_zi_ge", "style_h_tian_zi_ge"},
            {"9mm_cnt", "style_9mm_cnt", "style_h_9mm_cnt"},
            {"10mm_cnt", "style_10mm_cnt", "style_h_10mm_cnt"},
            {"staff", "style_staff", "style_h_staff"},
            {"four_quadrants", "style_four_quadrants", "style_h_four_quadrants"},
            {"list_format", "style_list_format", "style_h_list_format"},
            {"sheet_format", "style_sheet_format", "style_h_sheet_format"},
            {"letter_format", "style_letter_format", "style_h_letter_format"},
            {"task_list", "style_task_list", "style_h_task_list"},
            {"meeting_notes", "style_meeting_notes", "style_h_meeting_notes"},
            {"reading_note", "style_reading_note", "style_h_reading_note"},
            {"hand_drawn_diary", "style_hand_drawn_diary", "style_h_hand_drawn_diary"},
            {"daily_calendar", "style_daily_calendar", "style_h_daily_calendar"},
            {"weekly_calendar", "style_weekly_calendar", "style_h_weekly_calendar"},
    };

    /**
     * A new list of the 28 templates on every call.
     */
    public static List<NoteTemplate> getTemplateList() {
        List<NoteTemplate> list = new ArrayList<>();
        for (String[] template : TEMPLATES) {
            list.add(new NoteTemplate(template[0], template[1], template[2]));
        }
        return list;
    }
}
